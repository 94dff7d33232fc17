/*
 * Holds one agenda row for a RecyclerView. It looks up its five text views once in the
 * constructor, so binding only sets text. setValue fills them in order: number, time range, name,
 * speaker, and speaking time.
 */
package svs.meeting.shapediagram;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import svs.meeting.app.R;

class MyAgendaHolder extends RecyclerView.ViewHolder {
    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textView5;

    public MyAgendaHolder(View itemView) {
        super(itemView);

        textView1 = itemView.findViewById(R.id.agenda_text1);
        textView2 = itemView.findViewById(R.id.agenda_text2);
        textView3 = itemView.findViewById(R.id.agenda_text3);
        textView4 = itemView.findViewById(R.id.agenda_text4);
        textView5 = itemView.findViewById(R.id.agenda_text5);
    }

    public void setValue(String number, String time, String name, String speaker, String speakTime) {
        textView1.setText(number);
        textView2.setText(time);
        textView3.setText(name);
        textView4.setText(speaker);
        // The speaking time is shown as given with "分钟" appended, so "15" becomes "15分钟".
        textView5.setText(speakTime + "分钟");
    }
}
