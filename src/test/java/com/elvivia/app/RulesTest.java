/*
 * Checks how a page turns widget JSON into views and how taps on its items behave, using fixed
 * JSON instead of the server's pages. open() stores the page and relations JSON in static fields,
 * adds TestPage, which reads them in onLoadPage, and waits for its widget views. home, await,
 * check, widgets and shows are statically imported from HomeTest.
 */
package com.elvivia.app;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elvivia.app.api.API;
import com.elvivia.app.fragments.*;
import com.elvivia.app.models.*;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.peldelio.framework.Models;
import com.peldelio.framework.models.KeyValueModel;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

import static com.elvivia.app.HomeTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RulesTest {
    /**
     * Static, because addFragment creates TestPage from its class and it reads these in
     * onLoadPage.
     */
    private static String pageJson, relationsJson;

    /** A page whose widgets (and, if given, the user's relations) come from the test instead of the server. */
    public static class TestPage extends PageFragment {
        public TestPage() {
            super("test");
            setLayoutId(R.layout.home);
            setAddToBackStack(true);
        }

        @Override
        protected void onLoadPage() throws Exception {
            // Single quotes become double quotes so the JSON can be written inline; a title
            // therefore cannot contain an apostrophe.
            page = API.mapper.readValue(pageJson.replace('\'', '"'), Page.class);
            // Relations are only replaced when the test gives some.
            if (relationsJson != null) {
                relations = new Models<>(Relation.class);
                relations.addAll(Arrays.asList(API.mapper.readValue(relationsJson.replace('\'', '"'), Relation[].class)));
            }
        }
    }

    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.server(0);
        activity = home(USER, PASSWORD);
    }

    /**
     * Never reset, so positions only grow; each widget gets the next number in the order the w
     * calls are evaluated.
     */
    private static int position;

    /** A widget's JSON: type, template (none if null), title, the next position, more fields. */
    private static String w(String type, String template, String title, String fields) {
        // Example: w("poll", "carousel_small", "F", "") gives
        // {'widget_type':'poll','template_mobile':'carousel_small','title':'F','position':N} with
        // N one higher than before; fields must start with a comma.
        return "{'widget_type':'" + type + "'," + (template == null ? "" : "'template_mobile':'" + template + "',") + "'title':'" + title + "','position':" + ++position + fields + "}";
    }

    private ViewGroup open(String relations, String... widgets) {
        pageJson = "{'widgets':[" + String.join(",", widgets) + "]}";
        relationsJson = relations;
        TestPage fragment = activity.addFragment(TestPage.class);
        // Waits up to 20 s for the fragment's widget container to get its first child.
        await(() -> sets(fragment).getChildCount() > 0, 20000);
        return sets(fragment);
    }

    private void click(ViewGroup sets, int widget, int item) {
        RecyclerView list = (RecyclerView) sets.getChildAt(widget).findViewById(R.id.List);
        list.scrollToPosition(item);
        // Repeated until performClick reports that a listener handled the click, since the
        // scrolled item is laid out later.
        await(() -> list.findViewHolderForAdapterPosition(item).itemView.performClick(), 20000);
    }

    @Test
    public void widgetsAreBuiltByTypeAndTemplateWithMoreTilesOnlyWhereLinked() {
        ViewGroup sets = open(null,
                w("assets", "carousel_small", "A", ",'asset_ids':[7,99,6],'show_link':true,'link_asset_id':1,'link_asset_type':'video','link_collection_id':101"),
                w("assets", "carousel_large", "B", ",'asset_ids':[4],'show_link':true,'link_asset_id':1"),
                w("assets", "hero_slider", "C", ",'asset_ids':[1,4],'show_link':true,'link_collection_id':101"),
                w("assets", "carousel_tombstone", "D", ",'asset_ids':[5],'link_collection_id':101"),
                w("assets", null, "E", ",'asset_ids':[1]"),
                w("poll", "carousel_small", "F", ""),
                w("banner", null, "G", ""),
                w("collections", "carousel_content", "H", ",'collections':[{'collection_id':102,'name':'Oper'}]"),
                w("assets", "carousel_promotion", "I", ",'asset_ids':[]"));
        // Unknown ids are dropped; widgets without template or of an unknown type get no view; empty ones and banners without placement hide.
        check("A Mehr: Carmen, Sinfonie Nr. 5, +\nB: Die Zauberflöte\nC: La Traviata, Die Zauberflöte\nD: Schwanensee\n(G: [Werbung]\nH: Oper\n(I:\n",
                () -> widgets(activity.getFragment(TestPage.class)));

        // The linked asset goes before the linked collection.
        click(sets, 0, 2);
        // Item 2 of widget A is the "+" tile after its two known assets; it opens asset 1 rather
        // than collection 101.
        shows(activity, "Title: La Traviata\n");
        assertTrue(activity.getTopFragment() instanceof AssetFragment);
    }

    @Test
    public void relationWidgetsListTheAssetsWithTheirRelationLatestFirst() {
        // Each widget lists the assets that have its field, highest value first: bookmarked 200
        // (asset 4) before 100 (asset 1), played 400 (asset 5) before 300 (asset 1); no relation
        // has visited, so that widget hides.
        ViewGroup sets = open("[{'asset_id':1,'bookmarked':100,'played':300,'watched':5},{'asset_id':4,'bookmarked':200,'rated':50},"
                        + "{'asset_id':5,'played':400,'rated':60,'watched':7}]",
                w("bookmarked", "carousel_small", "Merkliste", ""), w("played", "carousel_small", "Weiterschauen", ""),
                w("rated", "carousel_small", "Bewertet", ""), w("visited", "carousel_small", "Besucht", ""), w("watched", "carousel_small", "Gesehen", ""));
        check("Merkliste: Die Zauberflöte, La Traviata\nWeiterschauen: Schwanensee, La Traviata\nBewertet: Schwanensee, Die Zauberflöte\n"
                + "(Besucht:\nGesehen: Schwanensee, La Traviata\n", () -> widgets(activity.getFragment(TestPage.class)));

        // Items of the played widget start playing instead of opening the asset.
        click(sets, 1, 0);
        // The played widget's item must open PlayerFragment with no AssetFragment in between; Back
        // then closes the player again.
        await(() -> activity.getFragment(PlayerFragment.class) != null, 20000);
        assertNotNull(activity.getFragment(PlayerFragment.class));
        assertNull(activity.getFragment(AssetFragment.class));
        activity.getFragment(PlayerFragment.class).getView().findViewById(R.id.BackButton).performClick();
    }

    private static String pairs(Models<? extends KeyValueModel<?, String>> models) {
        // A TreeMap orders the pairs by id, so the string does not depend on the model's iteration
        // order.
        Map<Object, String> map = new TreeMap<>();
        for (KeyValueModel<?, String> m : models)
            map.put(m.id, m.name);
        return map.toString();
    }

    @Test
    public void keyValueObjectsBecomeKeyValueModels() throws Exception {
        // Values are trimmed (" Oper " becomes "Oper") and nulls are kept; a null object gives a
        // null model, and a non-numeric key for the numeric-keyed genres fails with a
        // NumberFormatException as the cause.
        Asset asset = API.mapper.readValue("{\"genres_main\": {\"7\": \" Oper \", \"12\": null},"
                + " \"images\": {\"small_image\": {\"256x144\": \"http://h/a.png\", \"640x360\": null}}}", Asset.class);
        // Long keys sort as numbers, string keys as text.
        assertEquals("{7=Oper, 12=null}", pairs(asset.genresMain));
        assertEquals("{256x144=http://h/a.png, 640x360=null}", pairs(asset.images.get("small_image")));
        assertNull(API.mapper.readValue("{\"genres_main\": null}", Asset.class).genresMain);
        try {
            API.mapper.readValue("{\"genres_main\": {\"Oper\": \"Oper\"}}", Asset.class);
            fail();
        } catch (JsonMappingException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }
}
