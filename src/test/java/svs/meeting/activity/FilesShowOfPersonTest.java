/*
 * Runs FilesShowOfPerson, the personal whiteboard, while a BoardStage serves and records its
 * requests, and reuses the open, board and backAndSave helpers of FilesShowOfPublicTest. Each step
 * waits for a numbered do_query or new_page answer before it asserts. Strokes drawn with
 * BoardStage.draw are saved by leaving with the back key, and then read from stage.documents by
 * row number. The first test checks that a page is saved under uid 2 rather than the public 00 and
 * reloads for the same file. The second checks that an intent without file extras opens a blank
 * document that gains pages through new_page.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static svs.meeting.activity.FilesShowOfPublicTest.backAndSave;
import static svs.meeting.activity.FilesShowOfPublicTest.board;
import static svs.meeting.activity.FilesShowOfPublicTest.open;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import svs.meeting.app.R;

/** The personal board: a document annotated under this seat's own uid, and a blank document that grows by pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesShowOfPersonTest {
    /**
     * A new stage for each test, shut down after it, so requests and documents hold only this
     * test's traffic.
     */
    private BoardStage stage;

    @Before public void setUp() throws Exception {
        stage = new BoardStage();
    }

    @After public void tearDown() throws Exception {
        stage.shutdown();
    }

    @Test public void aPersonalDocumentKeepsItsStrokesUnderTheAttendeesSeat() throws Exception {
        // a public row of the same page is someone else's and is not shown here
        stage.document(1, "4", "00", 2, "plan.pdf", "[{\"type\":\"line\",\"p1\":{\"x\":1,\"y\":1},"
                + "\"p2\":{\"x\":9,\"y\":9},\"pen\":\"3.0\",\"color\":\"0\"}]");
        // The intent is the public one from open, yet the saved row below still carries this
        // seat's uid.
        ActivityController<FilesShowOfPerson> screen = Robolectric.buildActivity(FilesShowOfPerson.class,
                open(FilesShowOfPerson.class, "4", "plan.pdf", "upload/private/plan.pdf")).setup();
        // The counts passed to answered add up across the test: 1 is the page 1 lookup made during
        // setup, and 2 follows the page turn.
        stage.answered("do_query", 1);
        BoardStage.click(board(screen).getView(), "下一页");
        stage.answered("do_query", 2);
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.tv_num)).getText().toString());
        assertEquals(0, board(screen).mSketchView.getSketchData().strokeRecordList.size());
        BoardStage.draw(board(screen).mSketchView.getView(), 50, 50, 90, 70, 130, 110);
        backAndSave(screen);

        // Row 2 is the one the save created, since row 1 was seeded above for uid 00.
        JSONObject doc = stage.documents.get(2);
        assertEquals("2", doc.getString("uid"));
        assertEquals("4", doc.getString("file_id"));
        assertEquals(2, doc.getInt("page"));
        assertEquals("plan.pdf", doc.getString("doc_name"));

        ActivityController<FilesShowOfPerson> again = Robolectric.buildActivity(FilesShowOfPerson.class,
                open(FilesShowOfPerson.class, "4", "plan.pdf", "upload/private/plan.pdf")).setup();
        // After the reopen the count goes on from 2, so 3 is page 1 again and 4 is page 2.
        stage.answered("do_query", 3);
        BoardStage.click(board(again).getView(), "下一页");
        stage.answered("do_query", 4);
        assertEquals(1, board(again).mSketchView.getSketchData().strokeRecordList.size());
        // The one stroke drawn on page 2 comes back from the saved row with type 2.
        assertEquals(2, board(again).mSketchView.getSketchData().strokeRecordList.get(0).type);
    }

    @Test public void aBlankBoardIsANewDocumentThatGetsANewPageAfterItsLast() throws Exception {
        // With no file extras the screen makes a blank document, calls new_page once, queries
        // once, and fetches the empty board image.
        ActivityController<FilesShowOfPerson> screen = Robolectric.buildActivity(FilesShowOfPerson.class,
                new Intent()).setup();
        stage.answered("new_page", 1);
        stage.answered("do_query", 2);
        assertEquals("新建文档", screen.get().getSupportActionBar().getTitle().toString());
        assertTrue(stage.requests.contains("GET /public/images/android/bord_empty.jpg"));
        assertEquals("1", ((TextView) screen.get().findViewById(R.id.tv_count)).getText().toString());
        // A stroke on page 1, so that turning the page has something to save.
        BoardStage.draw(board(screen).mSketchView.getView(), 20, 20, 60, 40);

        BoardStage.click(board(screen).getView(), "下一页");
        // Turning the page calls new_page again, and page 1 is saved along the way, as the
        // counters and rows below show.
        stage.answered("new_page", 2);
        stage.answered("do_query", 3);
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.tv_num)).getText().toString());
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.tv_count)).getText().toString());
        // page 1 was saved on the way, into the row new_page made for it
        assertEquals(2, stage.documents.size());
        assertEquals(1, stage.documents.get(1).getInt("page"));
        assertTrue(stage.documents.get(1).getString("doc_content").contains("free_line"));
        assertEquals(2, stage.documents.get(2).getInt("page"));
        assertEquals("新建文档", stage.documents.get(2).getString("doc_name"));
    }
}
