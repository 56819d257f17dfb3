<xsl:template name="bird_file_url">
<xsl:param name="preview" select="false()"/>
<xsl:text>../files/</xsl:text>
<xsl:choose>
<xsl:when test="$preview">$preview/<xsl:value-of select="name"/>/<xsl:value-of select="pfilename"/></xsl:when>
<xsl:otherwise><xsl:value-of select="name"/>/<xsl:value-of select="filename"/></xsl:otherwise>
</xsl:choose>
</xsl:template>
<xsl:template name="bird_file_preview">
<xsl:if test="pfilename != ''"><img alt="" width="{pwidth}" height="{pheight}"><xsl:attribute name="src"><xsl:call-template name="bird_file_url"><xsl:with-param name="preview" select="true()"/></xsl:call-template></xsl:attribute></img></xsl:if>
</xsl:template>
<xsl:template name="bird_file_size">
<xsl:param name="size" select="size"/>
<xsl:choose>
<xsl:when test="$size &gt;= 1048576"><xsl:value-of select="format-number($size div 1048576,'0.0')"/> MB</xsl:when>
<xsl:when test="$size &gt;= 1024"><xsl:value-of select="format-number($size div 1024,'0.0')"/> KB</xsl:when>
<xsl:when test="$size != ''"><xsl:value-of select="$size"/> B</xsl:when>
</xsl:choose>
</xsl:template>
