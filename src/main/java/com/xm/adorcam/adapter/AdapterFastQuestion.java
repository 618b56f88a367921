/*
 * Backs a list of six checkable feedback questions. getView draws each question's text and a check
 * icon chosen from the matching flag in selected. setSelectStatus flips one flag and redraws the
 * list. The getters read the flags back out as localized question text or as one-based numbers.
 * The selected array is the only state that rendering and reading share.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.adorcam.R;

import java.util.ArrayList;

/**
 * Shows six fixed quick-feedback questions, each with a checked flag. questions and selected are
 * parallel arrays, so index i of one belongs to index i of the other.
 */
public class AdapterFastQuestion extends BaseAdapter {
    private Context context;
    private int[] questions = {R.string.feedback_fast_question_1, R.string.feedback_fast_question_2,
            R.string.feedback_fast_question_3, R.string.feedback_fast_question_4, R.string.feedback_fast_question_5,
            R.string.feedback_fast_question_6};
    /**
     * Must keep the same length as questions. getCount uses questions.length while getView and the
     * getters index selected with the same position.
     */
    private boolean[] selected = {false, false, false, false, false, false};

    /**
     * The context is kept to resolve question strings in getView and getSelectedQuestions;
     * inflation uses the parent's context instead.
     */
    public AdapterFastQuestion(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return questions.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no item object, so callers work with positions and the getters below.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
       Holder holder;
        // A recycled row already holds its Holder in the view tag, so findViewById runs only once
        // for each inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feedback_fast_question, null);
            holder = creatHolder(convertView);
           convertView.setTag(holder);
        } else {
            holder= (Holder) convertView.getTag();
        }
        holder.textView.setText(context.getString(questions[i]));
        // Both branches set the icon because a recycled row may still show the icon from the row
        // it last displayed.
        if (selected[i]) {
            holder.imageView.setImageResource(R.drawable.adapter_security_check_box_green);
        }else {
            holder.imageView.setImageResource(R.drawable.sign_oval_bg);
        }
        return convertView;
    }

    class Holder{
        private TextView textView;
        private ImageView imageView;
        public Holder(View convertView){
            this.textView=convertView.findViewById(R.id.adapter_fast_title);
            this.imageView=convertView.findViewById(R.id.adapter_fast_select);
        }

    }
    public Holder creatHolder(View convertView){
        return new Holder(convertView);
    }
    /**
     * Toggles rather than sets, so tapping a row twice unchecks it; a position outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSelectStatus(int position) {
        selected[position] = !selected[position];
        notifyDataSetChanged();
    }

    /**
     * Only the flags change here; rows already on screen show the cleared icons the next time the
     * adapter is notified or the list redraws.
     */
    public void clearStatus() {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
    }

    /**
     * Returns at the first checked flag and returns false when none are checked.
     */
    public boolean isSelect() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the localized text of the checked questions in list order, and returns an empty
     * list when nothing is checked.
     */
    public ArrayList<String> getSelectedQuestions() {
        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                answers.add(context.getString(questions[i]));
            }
        }
        return answers;
    }
    /**
     * Numbers are one-based, so if the first and fourth rows are checked the result is [1, 4].
     */
    public ArrayList<Integer> getSelectedQuestionNumbers(){
        ArrayList<Integer> problems=new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                problems.add(i+1);
            }
        }
        return problems;
    }
}
