/*
 * Checks how Image and ConnectedAccount are read by the shared validating mapper and copied
 * through their builders. The test JSON uses single quotes, which read turns into double quotes
 * before parsing. A copy from newBuilder keeps the source's fields and changes only what the
 * builder sets, and the source stays as it was. asSnippet and the Builder that takes a snippet
 * move between the full object and its snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import org.junit.Test;

public class ImageTest {

  private static final ObjectMapper MAPPER = ObjectMappers.getSharedValidatingMapper();

  private static <T> T read(String json, Class<T> type) throws Exception {
    // Every single quote is replaced, so the JSON text in these tests cannot contain an
    // apostrophe.
    return MAPPER.readValue(json.replace('\'', '"'), type);
  }

  @Test
  public void readsAndCopiesImageAndConnectedAccount() throws Exception {
    Image image = read("{'id':'i1','downloadUrl':'u','texts':{},'coordinates':[{},{}],"
        + "'relations':['isBackground'],'videoInfo':{'youtubeId':'yt'}}", Image.class);
    Image copy = image.newBuilder().downloadUrl("v").build();
    assertEquals("i1", copy.getId());
    // assertSame shows the builder passes the texts object on by reference instead of copying it.
    assertSame(image.getTexts(), copy.getTexts());
    assertEquals(2, copy.getCoordinates().size());
    assertTrue(copy.hasRelation(Relation.IS_BACKGROUND));
    assertEquals("yt", copy.getVideoInfo().getYoutubeId());
    assertEquals("u", image.getDownloadUrl());
    assertEquals("v", copy.getDownloadUrl());

    ConnectedAccount account = read("{'id':'a1','title':'T','isConnected':true,"
        + "'primaryImage':{'id':'p1'}}", ConnectedAccount.class);
    ConnectedAccount accountCopy = account.newBuilder().helpKey("h").build();
    assertEquals("a1", accountCopy.getId());
    assertEquals("T", accountCopy.getTitle());
    assertTrue(accountCopy.getIsConnected());
    assertEquals("p1", accountCopy.getPrimaryImage().getId());
    assertEquals("h", accountCopy.getHelpKey());
    assertNull(account.getHelpKey());
    // A null isConnected is read as false.
    assertFalse(read("{'id':'a2','isConnected':null}", ConnectedAccount.class).getIsConnected());
  }

  @Test
  public void imagesAndIsWinterAreRefused() throws Exception {
    // images and isWinter are dropped whether they come from JSON or from the builder: the result
    // has no images and isWinter is false.
    Image image = read("{'id':'i1','isWinter':true,'images':[{'id':'i2'}]}", Image.class)
        .newBuilder().addImage(Image.builder().id("i3").build()).isWinter(true).build();
    assertTrue(image.getImages().isEmpty());
    assertFalse(image.isWinter());
  }

  @Test
  public void snippetKeepsOnlySnippetFields() {
    Image image = Image.builder().id("i1").type(OoiType.TASK).downloadUrl("u").build();
    ImageSnippet snippet = image.asSnippet();
    assertNotSame(image, snippet);
    assertFalse(snippet instanceof Image);
    // Rebuilding from the snippet restores only the snippet's fields, so the id survives while
    // downloadUrl, coordinates and relations fall back to empty values.
    Image back = new Image.Builder(snippet).build();
    assertEquals("i1", back.getId());
    assertNull(back.getDownloadUrl());
    assertTrue(back.getCoordinates().isEmpty());
    assertFalse(back.hasRelation(Relation.IS_BACKGROUND));
  }
}
