/*
 * Drives FilesShowOfPublic while a BoardStage serves its requests and records them. Page images
 * are fetched as PNGs under a path built from the file path's hashCode. Strokes are drawn on the
 * WhiteBoardFragment's sketch view, and leaving with back and confirming the dialog writes a
 * document row. Opening the screen again and turning to the same page checks that those strokes
 * load back. Other cases cover a file that png_check refuses, every stroke kind surviving a save,
 * a file opened from the toolbar popup, and page images that fail or arrive after the screen has
 * closed.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.yinghe.whiteboardlib.bean.SketchData;
import com.yinghe.whiteboardlib.bean.StrokeRecord;
import com.yinghe.whiteboardlib.fragment.WhiteBoardFragment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import svs.meeting.app.R;

/** A public meeting file on the board: its pages, strokes saved under the public uid "00" and shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesShowOfPublicTest {
    /**
     * Made new in setUp, so stage.requests and stage.documents hold only the current test's
     * traffic.
     */
    private BoardStage stage;

    @Before public void setUp() throws Exception {
        stage = new BoardStage();
    }

    @After public void tearDown() throws Exception {
        stage.shutdown();
    }

    /** As FilesActivity opens a file. */
    static Intent open(Class<?> screen, String id, String name, String path) {
        // The extra page_count is 1, yet the screen shows 2 for agenda.pdf below, so the count on
        // screen does not come from this extra.
        return new Intent().setClassName("svs.meeting.app", screen.getName()).putExtra("file_id", id)
                .putExtra("file_pubOrPra", "public").putExtra("file_name", name).putExtra("page_count", "1")
                .putExtra("file_path", path).putExtra("file_type", "00");
    }

    static WhiteBoardFragment board(ActivityController<?> screen) {
        // Found by the fragment tag wb, which only works once setup has added the fragment.
        return (WhiteBoardFragment) ((android.support.v4.app.FragmentActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("wb");
    }

    /** Leaves with the back key and answers "保存" to "请确认是否保存?". */
    static void backAndSave(ActivityController<? extends android.support.v4.app.FragmentActivity> screen) throws Exception {
        // Back does not close the screen at once; it adds the Tips fragment, which is polled for
        // until it is attached.
        screen.get().onBackPressed();
        BoardStage.until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("Tips") != null);
        View tips = screen.get().getSupportFragmentManager().findFragmentByTag("Tips").getView();
        assertEquals("请确认是否保存?", ((TextView) tips.findViewById(R.id.tv_tips_message)).getText().toString());
        // Pressing OK on the dialog leads to closing, and waiting for isFinishing lets callers
        // read stage.documents right after this returns.
        tips.findViewById(R.id.btn_tips_ok).performClick();
        BoardStage.until(() -> screen.get().isFinishing());
    }

    @Test public void turnsThePagesOfAPublicFileAndShowsTheStrokesSavedOnIt() throws Exception {
        ActivityController<FilesShowOfPublic> screen = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "2", "agenda.pdf", "upload/files/agenda.pdf")).setup();
        // 1 is the page 1 lookup made during setup, and the counts add up through the test.
        stage.answered("do_query", 1);
        // Page images sit under /pages/ plus the hashCode of the file path, one p_N.png for each
        // page N.
        String pages = "GET /pages/" + "upload/files/agenda.pdf".hashCode();
        assertTrue(stage.requests.contains(pages + "/p_1.png"));
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.tv_count)).getText().toString());

        BoardStage.click(board(screen).getView(), "下一页");
        stage.answered("do_query", 2);
        assertTrue(stage.requests.contains(pages + "/p_2.png"));
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.tv_num)).getText().toString());
        // One stroke through three points: (40,40), (80,60), (120,90).
        BoardStage.draw(board(screen).mSketchView.getView(), 40, 40, 80, 60, 120, 90);
        backAndSave(screen);

        // Only page 2 had strokes, so exactly one row was written, numbered 1.
        assertEquals(1, stage.documents.size());
        JSONObject doc = stage.documents.get(1);
        assertEquals("00", doc.getString("uid"));
        assertEquals("2", doc.getString("file_id"));
        assertEquals(2, doc.getInt("page"));
        assertTrue(doc.getInt("image") > 0);

        ActivityController<FilesShowOfPublic> again = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "2", "agenda.pdf", "upload/files/agenda.pdf")).setup();
        stage.answered("do_query", 3);
        // Page 1 has no row, so the reopened board is empty until it turns to page 2.
        assertEquals(0, board(again).mSketchView.getSketchData().strokeRecordList.size());
        BoardStage.click(board(again).getView(), "下一页");
        stage.answered("do_query", 4);
        assertEquals(1, board(again).mSketchView.getSketchData().strokeRecordList.size());
        assertEquals(StrokeRecord.STROKE_TYPE_DRAW, board(again).mSketchView.getSketchData().strokeRecordList.get(0).type);
    }

    @Test public void aFilePngCheckRefusesIsNotShown() throws Exception {
        ActivityController<FilesShowOfPublic> screen = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "5", "notes.docx", "upload/files/notes.docx")).setup();
        // This toast is the only result of the refusal, and the next line checks that no page
        // image or do_query was requested.
        BoardStage.until(() -> "该资料不支持平板模式".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("POST /png_check"), stage.requests);
        // No document loaded, so the page count stays empty.
        assertEquals("", ((TextView) screen.get().findViewById(R.id.tv_count)).getText().toString());
    }

    @Test public void everyKindOfStrokeComesBackAsItWasSaved() throws Exception {
        ActivityController<FilesShowOfPublic> screen = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "3", "photo.png", "upload/files/photo.png")).setup();
        stage.answered("do_query", 1);
        View tools = board(screen).getView();
        View sketch = board(screen).mSketchView.getView();
        // The seven tools in the order clicked, each drawing one three-point stroke moved 20 px
        // right per tool: i=0 draws (10,20),(30,50),(45,80) and i=6 draws
        // (130,20),(150,50),(165,80).
        String[] toolNames = {"画笔", "直线", "圆", "矩形", "箭头", "橡皮", "区域擦除"};
        for (int i = 0; i < toolNames.length; i++) {
            BoardStage.click(tools, toolNames[i]);
            // Only the third tool, 圆, also gets 颜色, so that its colour ends up #000000 while the
            // pen's stays #FF0000, as asserted at the end.
            if (i == 2) {
                BoardStage.click(tools, "颜色");
            }
            BoardStage.draw(sketch, 10 + i * 20, 20, 30 + i * 20, 50, 45 + i * 20, 80);
        }
        SketchData drawn = board(screen).mSketchView.getSketchData();
        // The text stroke is added directly to the sketch data, at offset (60,70), width 120 and
        // blue, so that the save also covers the text kind.
        StrokeRecord text = new StrokeRecord(StrokeRecord.STROKE_TYPE_TEXT);
        text.setTextOffX(60);
        text.setTextOffY(70);
        text.setTextPaint(new TextPaint());
        text.setText("议题 & 结论");
        text.setTextWidth(120);
        text.setStrokeColor(Color.BLUE);
        drawn.strokeRecordList.add(text);
        // A snapshot taken before saving, to compare with what loads back.
        List<String> before = describe(drawn);
        backAndSave(screen);

        JSONArray saved = new JSONArray(stage.documents.get(1).getString("doc_content"));
        // Eight records: the seven drawn plus the text.
        assertEquals(8, saved.length());
        ActivityController<FilesShowOfPublic> again = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "3", "photo.png", "upload/files/photo.png")).setup();
        stage.answered("do_query", 2);
        List<String> after = describe(board(again).mSketchView.getSketchData());
        // the text keeps its "&" saved as "%26"
        assertEquals(before.subList(0, 7), after.subList(0, 7));
        // Type 6 is the text record, and blue 0xFF0000FF prints as #0000FF because describe masks
        // off the alpha.
        assertEquals("6 60,70 #0000FF 议题 %26 结论 120", after.get(7));
        assertTrue(after.get(0), after.get(0).startsWith("2 ") && after.get(0).contains("#FF0000"));
        assertTrue(after.get(2), after.get(2).contains("#000000"));
    }

    @Test public void aFileChosenInThePopupOpensAndItsNextPageSavesUnderARowOfItsOwn() throws Exception {
        // Seeds row 1 with page 1 of file 2, agenda.pdf, under uid 00, holding one line stroke.
        stage.document(1, "2", "00", 1, "agenda.pdf", "[{\"type\":\"line\",\"p1\":{\"x\":1,\"y\":1},"
                + "\"p2\":{\"x\":9,\"y\":9},\"pen\":\"3.0\",\"color\":\"0\"}]");
        ActivityController<FilesShowOfPublic> screen = Robolectric.buildActivity(FilesShowOfPublic.class,
                open(FilesShowOfPublic.class, "3", "photo.png", "upload/files/photo.png")).setup();
        stage.answered("do_query", 1);
        // 打开 makes the second do_query, for the file list, and shows it in a popup window.
        BoardStage.click(board(screen).getView(), "打开");
        stage.answered("do_query", 2);
        View files = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rc_view);
        VoteStage.row((RecyclerView) files, 1).performClick(); // after the folder 会议资料
        stage.answered("do_query", 3);
        assertEquals("agenda.pdf", screen.get().getSupportActionBar().getTitle().toString());
        assertTrue(stage.requests.contains("GET /pages/" + "upload/files/agenda.pdf".hashCode() + "/p_1.png"));
        // The seeded line is loaded onto page 1 of the newly chosen file.
        assertEquals(1, board(screen).mSketchView.getSketchData().strokeRecordList.size());

        // page 2 has no row yet: its strokes do not go into page 1's
        BoardStage.click(board(screen).getView(), "下一页");
        stage.answered("do_query", 4);
        BoardStage.draw(board(screen).mSketchView.getView(), 40, 40, 80, 60, 120, 90);
        backAndSave(screen);
        // Row 1 keeps page 1, and page 2 gets row 2 with agenda.pdf's file_url, not that of
        // photo.png, which first opened the screen.
        assertEquals(2, stage.documents.size());
        assertEquals(1, stage.documents.get(1).getInt("page"));
        assertEquals(2, stage.documents.get(2).getInt("page"));
        assertEquals("upload/files/agenda.pdf", stage.documents.get(2).getString("file_url"));
    }

    @Test public void aPageImageThatFailsOrComesAfterClosingLeavesNoDialogAndNoCrash() throws Exception {
        Robolectric.buildActivity(FilesShowOfPublic.class, open(FilesShowOfPublic.class, "6", "anim.gif", "upload/files/anim.gif")).setup();
        // Waits until the gif was fetched straight from its own path and the latest dialog is no
        // longer showing.
        BoardStage.until(() -> stage.requests.contains("GET /upload/files/anim.gif") && !ShadowDialog.getLatestDialog().isShowing());

        // a slow picture, and the board is closed before it comes
        Dispatcher pictures = stage.server.getDispatcher();
        // Wraps the current dispatcher, so that each answer is held back 1 s before its headers.
        stage.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return pictures.dispatch(request).setHeadersDelay(1, TimeUnit.SECONDS);
            }
        });
        // The screen is paused, stopped and destroyed right after setup, before the delayed image
        // can arrive.
        Robolectric.buildActivity(FilesShowOfPublic.class, open(FilesShowOfPublic.class, "3", "photo.png", "upload/files/photo.png"))
                .setup().pause().stop().destroy();
        // Sleeps past the 1 s delay, then idles the main looper so that anything the late reply
        // posted runs against the destroyed screen; the test passes if nothing throws.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stage.requests.contains("GET /upload/files/photo.png"));
    }

    /** Type, points, colour and what else a stroke of its kind keeps. */
    private static List<String> describe(SketchData data) {
        List<String> list = new ArrayList<>();
        for (StrokeRecord r : data.strokeRecordList) {
            // A text record prints its offset, colour, text and width, and skips the point fields.
            if (r.type == StrokeRecord.STROKE_TYPE_TEXT) {
                list.add(r.type + " " + r.textOffX + "," + r.textOffY + " " + String.format("#%06X", r.strokeColor & 0xFFFFFF)
                        + " " + r.text + " " + r.textWidth);
                continue;
            }
            // Other records print their down and previous points, pen width, and colour (except
            // for the eraser); & 0xFFFFFF drops the alpha, so 0xFFFF0000 prints as #FF0000.
            String s = r.type + " " + r.downX + "," + r.downY + "-" + r.preX + "," + r.preY + " w" + r.paint.getStrokeWidth()
                    + (r.type == StrokeRecord.STROKE_TYPE_ERASER ? "" : " " + String.format("#%06X", r.strokeColor & 0xFFFFFF));
            // Only records that have a rect get it appended, in toShortString's [l,t][r,b] form.
            if (r.rect != null) {
                s += " " + r.rect.toShortString();
            }
            list.add(s);
        }
        return list;
    }
}
