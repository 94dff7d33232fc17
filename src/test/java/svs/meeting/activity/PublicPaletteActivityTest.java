/*
 * Opens PublicPaletteActivity, the shared whiteboard, with a public-board row already stored on
 * the BoardStage server, and checks that it loads, draws and saves that row. Config.isBroadStart
 * is set to 1 before the activity is built and must be back at 0 once it is destroyed.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static svs.meeting.activity.FilesShowOfPublicTest.backAndSave;
import static svs.meeting.activity.FilesShowOfPublicTest.board;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import svs.meeting.data.Config;

/** The shared whiteboard a MSG_BOARD start opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicPaletteActivityTest {
    private BoardStage stage;

    @Before public void setUp() throws Exception {
        stage = new BoardStage();
    }

    @After public void tearDown() throws Exception {
        stage.shutdown();
    }

    @Test public void theSharedBoardIsABlankPublicPageThatOpensAgainOnTheNextStart() throws Exception {
        // One rectangle stroke, stored as row 1 under uid "00", stands for what an earlier start
        // saved.
        stage.document(1, "0", "00", 1, "公共白板", "[{\"type\":\"rectangle\",\"p1\":{\"x\":10,\"y\":10},"
                + "\"p2\":{\"x\":90,\"y\":60},\"pen\":\"3.0\",\"color\":\"-65536\"}]");
        Config.isBroadStart = 1;
        ActivityController<PublicPaletteActivity> screen = Robolectric.buildActivity(PublicPaletteActivity.class,
                new Intent()).setup();
        stage.answered("do_query", 1);
        assertEquals("公共白板", screen.get().getSupportActionBar().getTitle().toString());
        // The blank background image is fetched from the server, so the page is blank apart from
        // its stored strokes.
        assertTrue(stage.requests.contains("GET /public/images/android/bord_empty.jpg"));
        assertEquals(1, board(screen).mSketchView.getSketchData().strokeRecordList.size());

        BoardStage.draw(board(screen).mSketchView.getView(), 100, 100, 140, 120, 180, 160);
        // Saving writes back to row 1, keeping uid "00", and the row must hold both the stored
        // rectangle and the new free_line.
        backAndSave(screen);
        JSONObject doc = stage.documents.get(1);
        assertEquals("00", doc.getString("uid"));
        assertTrue(doc.getString("doc_content"), doc.getString("doc_content").contains("rectangle")
                && doc.getString("doc_content").contains("free_line"));
        screen.destroy();
        assertEquals(0, Config.isBroadStart);
    }
}
