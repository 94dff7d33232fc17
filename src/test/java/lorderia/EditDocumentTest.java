/*
 * Opens EditDocument on agenda.pdf, served by a BoardStage whose png_check reports two pages, and
 * turns pages on the board. The next-page button stays opaque after the first tap and dims to 0.4
 * after the second. The previous-page button is opaque again after stepping back.
 */
package lorderia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svs.meeting.activity.BoardStage;

@RunWith(RobolectricTestRunner.class)
public class EditDocumentTest {

    @Test
    public void pagesTurnWithinTheDocument() throws Exception {
        BoardStage stage = new BoardStage();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDocument.class)
                    .putExtra("personal", true).putExtra("file_id", "2").putExtra("file_name", "agenda.pdf")
                    .putExtra("file_path", "upload/files/agenda.pdf");
            EditDocument screen = Robolectric.buildActivity(EditDocument.class, intent).setup().get();
            // Waits for the editor's first png_check call, then idles until its answer (count 2)
            // has reached the screen, before any button is tapped.
            stage.answered("png_check", 1);
            // "wbf" is the tag under which the board fragment sits in the activity.
            View board = screen.getSupportFragmentManager().findFragmentByTag("wbf").getView();
            BoardStage.click(board, "下一页");
            assertEquals(1f, BoardStage.find(board, "下一页").getAlpha(), 0f);
            BoardStage.click(board, "下一页");
            assertEquals(0.4f, BoardStage.find(board, "下一页").getAlpha(), 0f);
            BoardStage.click(board, "上一页");
            assertEquals(1f, BoardStage.find(board, "上一页").getAlpha(), 0f);
        } finally {
            // This runs even when an assertion fails, so Glide and the mock server never outlive
            // the test.
            stage.shutdown();
        }
    }
}
