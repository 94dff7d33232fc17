/*
 * Lists this seat's annotated documents on the personal files screen, opens one and checks that
 * its stored strokes reach the whiteboard. A BoardStage, new for each test and shut down after it,
 * holds the seeded document; after each screen is set up the test calls stage.answered for
 * do_query before reading views. The click on the list is followed by taking the intent it started
 * and building PersonalPaletteActivity from it.
 */
package svs.meeting.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import svs.meeting.activity.BoardStage;
import svs.meeting.activity.PersonalPaletteActivity;

/** 个人资料: my annotated documents, and one opened with its strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFilesActivityTest {
    /**
     * Owns everything the screens query; shutdown in tearDown releases it even when an assert
     * fails.
     */
    private BoardStage stage;

    @Before public void setUp() throws Exception {
        stage = new BoardStage();
    }

    @After public void tearDown() throws Exception {
        stage.shutdown();
    }

    @Test public void listsMyDocumentsAndOpensOneWithItsStrokes() throws Exception {
        // One document, agenda.pdf, with a single arrow stroke in its stored JSON; the list and
        // the board are both checked against it.
        stage.document(1, "2", "2", 1, "agenda.pdf",
                "[{\"type\":\"arrow\",\"p1\":{\"x\":10,\"y\":10},\"p2\":{\"x\":90,\"y\":60},\"pen\":\"3.0\",\"color\":\"255\"}]");
        ActivityController<MyFilesActivity> screen = Robolectric.buildActivity(MyFilesActivity.class).setup();
        stage.answered("do_query", 1);
        ListView list = screen.get().findViewById(R.id.listview1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("agenda.pdf", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.file_name)).getText().toString());

        // Clicking position 0 must start PersonalPaletteActivity with flag "private" rather than
        // open the document in place.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PersonalPaletteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("private", opened.getStringExtra("flag"));
        // Built from the captured intent, so the opened screen gets the same extras as when the
        // list opens it.
        ActivityController<PersonalPaletteActivity> document = Robolectric.buildActivity(PersonalPaletteActivity.class, opened).setup();
        stage.answered("do_query", 3);
        // The board fragment is found by its tag "wb"; its sketch data must hold exactly the one
        // seeded stroke.
        WhiteBoardFragment board = (WhiteBoardFragment) document.get().getSupportFragmentManager().findFragmentByTag("wb");
        assertEquals(1, board.mSketchView.getSketchData().strokeRecordList.size());
        assertEquals(8, board.mSketchView.getSketchData().strokeRecordList.get(0).type);
    }
}
