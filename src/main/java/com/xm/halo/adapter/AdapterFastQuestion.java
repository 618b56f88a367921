/*
 * Backs a list of six fixed feedback questions, each row showing the question text and an icon
 * that reflects a per-row selection flag. A caller flips rows with setSelectStatus, which redraws
 * the list. It later reads the chosen rows either as localized question strings or as 1-based
 * question numbers. clearStatus resets every flag without redrawing.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.halo.R;

import java.util.ArrayList;

public class AdapterFastQuestion extends BaseAdapter {

    private Context context;
    /**
     * String resource ids in display order, so a list position is an index into this array.
     */
    private int[] questions = new int[]{
            R.string.feedback_fast_question_1,
            R.string.feedback_fast_question_2,
            R.string.feedback_fast_question_3,
            R.string.feedback_fast_question_4,
            R.string.feedback_fast_question_5,
            R.string.feedback_fast_question_6
    };

    /**
     * Index i holds the selection of questions[i], so both arrays must keep the same length and
     * order.
     */
    private boolean[] selected = new boolean[]{false,false,false,false,false,false};

    public AdapterFastQuestion(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return questions.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers work with positions and the selection getters
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feedback_fast_question, null);
            holder = creatHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText(context.getString(questions[position]));
        // The icon is set in both branches so a recycled row never keeps the selection look of the
        // row it showed before.
        if (selected[position]) {
            holder.imageView.setImageResource(R.drawable.adapter_security_check_box_green);
        } else {
            holder.imageView.setImageResource(R.drawable.sign_oval_bg);
        }

        return convertView;
    }

    class Holder {
        private TextView textView;
        private ImageView imageView;

        public Holder(View view) {
            textView = view.findViewById(R.id.adapter_fast_title);
            imageView = view.findViewById(R.id.adapter_fast_select);
        }
    }

    public Holder creatHolder(View view) {
        return new Holder(view);
    }

    /**
     * Toggles rather than sets, so two calls for the same position restore the old state; a
     * position outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public void setSelectStatus(int position) {
        selected[position] = !selected[position];
        notifyDataSetChanged();
    }

    /**
     * Only the flags are reset; nothing notifies the adapter here, so visible rows keep their
     * icons until the list is redrawn.
     */
    public void clearStatus() {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
    }

    public ArrayList<String> getSelectedQuestions() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                list.add(context.getString(questions[i]));
            }
        }
        return list;
    }

    /**
     * Numbers are 1-based: with the first and third rows selected this returns [1, 3].
     */
    public ArrayList<Integer> getSelectedQuestionNumbers() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                list.add(i+1);
            }
        }
        return list;
    }
}
