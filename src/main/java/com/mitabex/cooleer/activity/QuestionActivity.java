/*
 * Builds the help screen: the question titles and answers from two string arrays become one group
 * each in a QuestionAdapter. When the adapter reports a question by index, the layout manager
 * scrolls that question's row to the top.
 */
package com.mitabex.cooleer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.adapter.DataTree;
import com.mitabex.cooleer.adapter.QuestionAdapter;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.interfaces.OnQuestionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Questions and answers: a question opens to show its answer, and the opened question is
 * scrolled to the top of the list.
 */
public class QuestionActivity extends BaseActivity {

    private QuestionAdapter mQuestionAdapter;
    /**
     * Kept as a field so the listener set in onCreate can scroll with it.
     */
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        RecyclerView recyclerView = findViewById(R.id.question_recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mQuestionAdapter = new QuestionAdapter(this);
        recyclerView.setAdapter(mQuestionAdapter);
        mQuestionAdapter.setData(getQuestions());
        mQuestionAdapter.setOnQuestionListener(new OnQuestionListener() {
            @Override
            public void onClick(int index) {
                // Offset 0 puts the row's top edge flush with the top of the list; the adapter
                // turns the question index into its row position first.
                mLayoutManager.scrollToPositionWithOffset(mQuestionAdapter.getGroupItemPosition(index), 0);
            }
        });
    }

    /**
     * One group per question, with its answer as the only sub-item.
     */
    private List<DataTree<String, String>> getQuestions() {
        String[] titles = getResources().getStringArray(R.array.question_titles);
        String[] answers = getResources().getStringArray(R.array.question_answers);
        List<DataTree<String, String>> questions = new ArrayList<>();
        // The arrays are paired by index and the loop runs over the titles, so answers needs at
        // least as many entries; with 3 titles and 3 answers the list holds 3 groups of one answer
        // each.
        for (int i = 0; i < titles.length; i++) {
            questions.add(new DataTree<>(titles[i], Collections.singletonList(answers[i])));
        }
        return questions;
    }

    public void onBack(View view) {
        finish();
    }
}
