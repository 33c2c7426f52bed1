<gml:FeatureCollection xmlns:gml="http://www.opengis.net/gml" xmlns:loc="urn:localiza:capas">
<gml:featureMember><loc:demanda><loc:ID>1</loc:ID><loc:POBLACION>1200</loc:POBLACION><loc:geom><gml:Point><gml:pos>100 100</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
<gml:featureMember><loc:demanda><loc:ID>2</loc:ID><loc:POBLACION>800</loc:POBLACION><loc:geom><gml:Point><gml:pos>900 200</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
<gml:featureMember><loc:demanda><loc:ID>3</loc:ID><loc:POBLACION>1500</loc:POBLACION><loc:geom><gml:Point><gml:pos>500 700</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
<gml:featureMember><loc:demanda><loc:ID>4</loc:ID><loc:POBLACION>600</loc:POBLACION><loc:geom><gml:Point><gml:pos>200 1200</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
<gml:featureMember><loc:demanda><loc:ID>5</loc:ID><loc:POBLACION>900</loc:POBLACION><loc:geom><gml:Point><gml:pos>1100 1100</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
<gml:featureMember><loc:demanda><loc:ID>6</loc:ID><loc:POBLACION>400</loc:POBLACION><loc:geom><gml:Point><gml:pos>700 1500</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>
</gml:FeatureCollection>
