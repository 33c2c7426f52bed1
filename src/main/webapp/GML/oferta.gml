<gml:FeatureCollection xmlns:gml="http://www.opengis.net/gml" xmlns:loc="urn:localiza:capas">
<gml:featureMember><loc:oferta><loc:ID_OFERTA>1</loc:ID_OFERTA><loc:geom><gml:Point><gml:pos>600 100</gml:pos></gml:Point></loc:geom></loc:oferta></gml:featureMember>
</gml:FeatureCollection>
