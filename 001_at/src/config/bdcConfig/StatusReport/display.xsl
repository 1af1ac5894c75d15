<?xml version="1.0" encoding="UTF-8"?>
<!-- Display data of a status report: one table row for each ebz:StsRpt, as XHTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns="http://www.w3.org/1999/xhtml" xmlns:ebz="urn:ebz:xsd:StsRpt.001" exclude-result-prefixes="ebz">
	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>
	<xsl:template match="/">
		<html>
			<head><title>Status report</title></head>
			<body>
				<table>
					<tr><th>Report</th><th>Created</th><th>Debtor</th><th>Amount</th><th>Status</th></tr>
					<xsl:for-each select="ebz:Document/ebz:StsRpt">
						<tr>
							<td><xsl:value-of select="ebz:RptId"/></td>
							<td><xsl:value-of select="ebz:CreDtTm"/></td>
							<td><xsl:value-of select="ebz:Dbtr"/></td>
							<td><xsl:value-of select="concat(ebz:Amt, ' ', ebz:Amt/@Ccy)"/></td>
							<td><xsl:value-of select="ebz:Sts"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
