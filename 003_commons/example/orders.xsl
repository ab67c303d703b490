<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="title" select="'Orders'"/>
	<xsl:template match="/orders">
		<summary title="{$title}">
			<xsl:for-each select="order">
				<customer name="{@customer}" quantity="{sum(item/@qty)}"/>
			</xsl:for-each>
		</summary>
	</xsl:template>
</xsl:stylesheet>
