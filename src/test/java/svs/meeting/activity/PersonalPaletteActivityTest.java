/*
 * Opens PersonalPaletteActivity the way the file list does, against the BoardStage mock server,
 * and checks the title it shows and how it loads and saves pages. Each test gets a fresh stage in
 * setUp, and tearDown shuts it down. The static helpers board and backAndSave are shared with
 * FilesShowOfPublicTest, so both tests reach the drawing board and leave it the same way.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static svs.meeting.activity.FilesShowOfPublicTest.backAndSave;
import static svs.meeting.activity.FilesShowOfPublicTest.board;

import android.content.Intent;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import svs.meeting.app.R;

/** A meeting file on the personal board, as the file list opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalPaletteActivityTest {
    private BoardStage stage;

    @Before public void setUp() throws Exception {
        stage = new BoardStage();
    }

    @After public void tearDown() throws Exception {
        stage.shutdown();
    }

    /** As FilesActivityBackUuP opens a public file. */
    private static Intent open(String id, String name, String path) {
        // Builds an explicit intent for the app package with doc_id set to the literal string
        // "null", type 2 and flag "public". A test can override any extra afterwards, as the first
        // test does with type 1.
        return new Intent().setClassName("svs.meeting.app", PersonalPaletteActivity.class.getName()).putExtra("path", path)
                .putExtra("name", name).putExtra("file_id", id).putExtra("doc_id", "null").putExtra("type", 2)
                .putExtra("flag", "public");
    }

    @Test public void aFileNamedWithoutADotOpensUnderItsName() throws Exception {
        // With type 1 and a name that has no dot, the title shows the name unchanged.
        ActivityController<PersonalPaletteActivity> screen = Robolectric.buildActivity(PersonalPaletteActivity.class,
                open("3", "photo", "upload/files/photo.png").putExtra("type", 1)).setup();
        assertEquals("photo", ((TextView) screen.get().findViewById(R.id.tv_title2)).getText().toString());
    }

    @Test public void aPageImageThatFailsClosesTheDialogAndAPageWithoutARowSavesOneOfItsOwn() throws Exception {
        Dispatcher pages = stage.server.getDispatcher();
        // Wraps the stage's own dispatcher. That dispatcher still runs for every request, so
        // whatever it records or counts includes the failing ones. Any path under /pages/ followed
        // by the hash code of the notes.pdf path gets a 404 in its place.
        stage.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse answer = pages.dispatch(request);
                return request.getPath().startsWith("/pages/" + "upload/files/notes.pdf".hashCode()) ? new MockResponse().setResponseCode(404) : answer;
            }
        });
        Robolectric.buildActivity(PersonalPaletteActivity.class, open("7", "notes.pdf", "upload/files/notes.pdf")).setup();
        // After png_check, the progress dialog must close even though every page image request
        // failed.
        stage.answered("png_check", 1);
        BoardStage.until(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Stores one line stroke for agenda.pdf, so page 1 opens with a row while page 2 has none.
        stage.document(1, "2", "00", 1, "agenda.pdf", "[{\"type\":\"line\",\"p1\":{\"x\":1,\"y\":1},"
                + "\"p2\":{\"x\":9,\"y\":9},\"pen\":\"3.0\",\"color\":\"0\"}]");
        ActivityController<PersonalPaletteActivity> screen = Robolectric.buildActivity(PersonalPaletteActivity.class,
                open("2", "agenda.pdf", "upload/files/agenda.pdf")).setup();
        stage.answered("do_query", 1);
        // The stored line is the only stroke on page 1 once do_query has answered.
        assertEquals(1, board(screen).mSketchView.getSketchData().strokeRecordList.size());
        BoardStage.click(board(screen).getView(), "下一页");
        stage.answered("do_query", 2);
        BoardStage.draw(board(screen).mSketchView.getView(), 40, 40, 80, 60, 120, 90);
        // Leaving after drawing on page 2 must save that page as a row of its own. Two documents
        // then exist: the page 1 row with page 1, and a new one with page 2 holding the free_line
        // just drawn.
        backAndSave(screen);
        stage.answered("saveDoc", 1);
        assertEquals(2, stage.documents.size());
        assertEquals(1, stage.documents.get(1).getInt("page"));
        assertEquals(2, stage.documents.get(2).getInt("page"));
        assertTrue(stage.documents.get(2).getString("doc_content").contains("free_line"));
    }
}
