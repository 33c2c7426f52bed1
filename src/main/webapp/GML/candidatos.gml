<gml:FeatureCollection xmlns:gml="http://www.opengis.net/gml" xmlns:loc="urn:localiza:capas">
<gml:featureMember><loc:candidato><loc:ID_CAND>1</loc:ID_CAND><loc:geom><gml:Point><gml:pos>200 300</gml:pos></gml:Point></loc:geom></loc:candidato></gml:featureMember>
<gml:featureMember><loc:candidato><loc:ID_CAND>2</loc:ID_CAND><loc:geom><gml:Point><gml:pos>800 400</gml:pos></gml:Point></loc:geom></loc:candidato></gml:featureMember>
<gml:featureMember><loc:candidato><loc:ID_CAND>3</loc:ID_CAND><loc:geom><gml:Point><gml:pos>400 1100</gml:pos></gml:Point></loc:geom></loc:candidato></gml:featureMember>
<gml:featureMember><loc:candidato><loc:ID_CAND>4</loc:ID_CAND><loc:geom><gml:Point><gml:pos>1000 1300</gml:pos></gml:Point></loc:geom></loc:candidato></gml:featureMember>
</gml:FeatureCollection>
