/*
 * Checks how BaseMap and BaseMapOverlay are read from JSON by the shared validating mapper. The
 * tests cover the defaults for missing fields, lookups of styles and overlays by name, and which
 * entries are dropped. read turns single quotes into double quotes before parsing. Invalid entries
 * in a list are removed one by one, while an incomplete map reads as null instead of throwing.
 */
package com.zendelix.sdk.objects.project.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMapStyle.Name;

import java.util.Arrays;
import org.junit.Test;

public class BaseMapTest {

  private static <T> T read(String json, Class<T> type) throws Exception {
    return ObjectMappers.getSharedValidatingMapper().readValue(json.replace('\'', '"'), type);
  }

  @Test
  public void readsRasterMapWithDefaultsAndLookUps() throws Exception {
    // The raster stack has a null second entry, so one layer is left, and the absent attributions
    // read as an empty list.
    BaseMap map = read("{'type':'raster','name':'topo','title':'Topo','unknown':1,"
        + "'raster':{'rasterStack':[{'url':'a'},null]},'styles':[{'name':'summer'},{'name':'winter'}],"
        + "'overlays':[{'type':'vector','name':'hiking'},{'type':'raster','name':'webcams'}]}", BaseMap.class);

    assertEquals("zendelix", map.getStyleFile());
    assertEquals(-1, map.getProFeature());
    assertEquals(0, map.getMinZoom());
    assertEquals(20, map.getMaxZoom());
    assertTrue(map.isAvailableForOffline());
    assertFalse(map.isPreselected() || map.allowOfflineDownloadOverride());
    assertEquals(1, map.getRaster().size());
    assertTrue(map.getAttributions().isEmpty());
    // Lookups return the very object held in the list, so WINTER finds the second style and WEBCAM
    // finds the overlay named webcams.
    assertSame(map.getStyles().get(1), map.getStyleWithName(Name.WINTER));
    assertSame(map.getOverlays().get(1), map.getOverlayWithName(BaseMapOverlay.Name.WEBCAM));
    assertNull(map.getOverlayWithName(BaseMapOverlay.Name.SLOPE));
  }

  @Test
  public void vectorMapIgnoresRasterAndInvalidEntriesAreDropped() throws Exception {
    // For a vector map the raster stack is ignored, and both the overlay with an unknown name and
    // the one without a type are dropped, leaving no overlays.
    BaseMap map = read("{'type':'vector','name':'n','title':'t','raster':{'rasterStack':[{}]},"
        + "'styles':[{'name':'autumn'}],'overlays':[{'type':'vector','name':'nope'},{'name':'slope'}]}",
        BaseMap.class);

    assertTrue(map.getRaster().isEmpty());
    assertTrue(map.getOverlays().isEmpty());
    // With a null name the lookup returns the map's single style.
    assertSame(map.getStyles().get(0), map.getStyleWithName(null));
    // A map given only a type and a name reads as null instead of throwing.
    assertNull(read("{'type':'vector','name':'n'}", BaseMap.class));
  }

  @Test
  public void overlayDefaultsAndStyleRules() throws Exception {
    BaseMapOverlay all = read("{'type':'programmatic','name':'buddy_beacon','isAvailableForOffline':true,"
        + "'preselectedForStyles':['winter']}", BaseMapOverlay.class);
    // Without availableForStyles the overlay is offered on every style name, but a null style
    // never matches.
    assertEquals(Arrays.asList(Name.values()), all.getAvailableForStyles());
    assertTrue(all.isAvailableOnMapStyle(Name.SUMMER));
    assertFalse(all.isAvailableOnMapStyle(null));
    assertTrue(all.isDefaultActiveOnMapStyle(Name.WINTER));
    assertFalse(all.isDefaultActiveOnMapStyle(Name.SUMMER));
    // The programmatic overlay reports no offline availability although its JSON sets the flag,
    // while the raster overlay below is available offline without it.
    assertFalse(all.isAvailableForOffline());
    assertTrue(all.isChangeable());
    assertFalse(all.isActivity());

    BaseMapOverlay none = read("{'type':'raster','name':'slope','availableForStyles':[],"
        + "'raster':{'rasterStack':[{},{}]}}", BaseMapOverlay.class);
    // An empty availableForStyles offers the overlay on no style, so it is also active by default
    // on none.
    assertFalse(none.isAvailableOnMapStyle(Name.SUMMER));
    assertFalse(none.isDefaultActiveOnMapStyle(Name.SUMMER));
    assertTrue(none.isAvailableForOffline());
    assertEquals(2, none.getRaster().size());
    assertEquals(-1, none.getProFeature());
  }
}
