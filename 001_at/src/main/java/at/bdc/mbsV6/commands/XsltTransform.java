package at.bdc.mbsV6.commands;

import iaik.ixsil.algorithms.TransformImplXSLT;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

/**
 * XSLT transform whose stylesheet includes (and document() calls) are resolved through the given
 * URIResolver, e.g. the stylesheet of a configured transform step.
 */
public class XsltTransform extends TransformImplXSLT {

	private URIResolver uriResolver = null;

	public void setURIResolver(URIResolver resolver) {
		uriResolver = resolver;
	}

	@Override
	protected TransformerFactory createTransformerFactory() {
		TransformerFactory factory = super.createTransformerFactory();
		// Includes are resolved while the stylesheet is compiled, and the transformer keeps the
		// factory's resolver for document().
		factory.setURIResolver(uriResolver);
		return factory;
	}
}
