/*
 * Models one SignatureProperty element of an XML signature, built either from an existing DOM
 * element or by passing the element name with a target, element or fragment to the Container
 * superclass. Id and Target are kept both in fields and as attributes on containerDOMElem_, and
 * each setter updates both together.
 */
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class SignatureProperty extends Container {

  protected String target_;

  protected String id_;

  /**
   * While true, setId returns without changing the field or the attribute.
   */
  protected boolean addedToContainer_ = false;

  // ------- constructors ------------

  protected SignatureProperty(Element element, Document doc) {
    super(element, doc);
    // Reads Id and Target from the element's attributes in the XML signature attribute namespace,
    // so the fields match the parsed DOM.
    id_ = element.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                 "Id");
    target_ = element.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                     "Target");

  }

  protected SignatureProperty(Document doc, String target) {
    super(doc, "SignatureProperty", target);
  }

  protected SignatureProperty(Document doc, Element containerDOMElem) {
    super(doc, "SignatureProperty", containerDOMElem);
  }

  protected SignatureProperty(Document doc,
                              DocumentFragment containerDOMFrag) {
    super(doc, "SignatureProperty", containerDOMFrag);
  }

  //--------- public ------------

  // get-/set methods

  public String getId() {
    return id_;
  }

  public void setId(String id) {
    if (addedToContainer_) {
      return;
    }
    id_ = id;
    DOMUtils.setAttribute(containerDOMElem_,
                      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                      "", "Id", id);
  }

  public String getTarget() {
    return target_;
  }

  public void setTarget(String target) {

    // A null or empty target goes to the Utils checks before the field or the attribute changes.
    Utils.checkArgForNull(target, "target");
    Utils.checkArgForCondition("target", target.length() == 0);

    target_ = target;
    DOMUtils.setAttribute(containerDOMElem_,
                      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                      "", "Target", target);
  }
}
