/*
 * Hosts the app's three screens as tabs, switched by three bottom text labels rather than by stock
 * tab indicators. onCreate inflates the layout, then init builds the tabs, then setListener wires
 * the labels; this order matters because the labels are looked up in init. A click on a label, or
 * any message sent to searchHandler, selects a tab and records its tag in the static mTabFlag. It
 * then repaints all three labels so the selected one is blue with a focus icon and the others are
 * gray. JPushInterface is told about each resume and pause.
 */
package com.galravo.microtutor;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

/**
 * Extends TabActivity so getTabHost can embed each tab's activity, and handles clicks on the
 * bottom labels itself.
 */
public class MainActivity extends TabActivity implements View.OnClickListener{

	/**
	 * Each tag names a tab spec and is its indicator text; the same string goes to
	 * setCurrentTabByTag and is stored in mTabFlag.
	 */
	public static final String TAB_QUESTION = "QUESTION_ACTIVITY";
	public static final String TAB_ANSWER = "ANSWER_ACTIVITY";
	public static final String TAB_MY = "MY_ACTIVITY";
	
	/**
	 * Bottom labels that act as tab buttons; each shows its icon as a top compound drawable.
	 */
	private TextView mQuestionTxt, mAnswerTxt, mMyTxt;
	private TabHost mTabHost;	// TabHost
	
	/**
	 * Static, so it outlives this instance and other classes can read it; only init, onClick and
	 * searchHandler change it.
	 */
	public static String mTabFlag = TAB_QUESTION;	// tag of the currently selected tab
	
	/**
	 * Set in init to the most recently created activity, so other code can reach this object and
	 * its searchHandler.
	 */
	public static MainActivity instance = null;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must follow setContentView, since init calls findViewById on the inflated layout.
		init();
		// Must follow init, which assigns the label fields that get listeners here; in the reverse
		// order those fields would still be null.
		setListener();
		
	}

	
	@Override
	protected void onResume() {

		// Forwards the lifecycle event to the push library before the framework handles it.
		JPushInterface.onResume(this);
		super.onResume();
	}


	@Override
	protected void onPause() {

		JPushInterface.onPause(this);
		super.onPause();
	}
	
	
	
	public void init() 
	{
		instance = this;
		
		// bottom tab labels
		mQuestionTxt = (TextView)findViewById(R.id.activity_main_tab_questionTxt);
		mAnswerTxt = (TextView)findViewById(R.id.activity_main_tab_answerTxt);
		mMyTxt = (TextView)findViewById(R.id.activity_main_tab_myTxt);
		
		mTabHost = getTabHost();
		
		// Each intent becomes one tab's content, so the tab host starts and shows that activity
		// when the tab is selected.
		Intent i_main = new Intent(this, QuestionActivity.class);
		Intent i_search = new Intent(this, AnswerActivity.class);
		Intent i_category = new Intent(this, MyActivity.class);
		
		mTabHost.addTab(mTabHost.newTabSpec(TAB_QUESTION)
								.setIndicator(TAB_QUESTION).setContent(i_main));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ANSWER)
								.setIndicator(TAB_ANSWER).setContent(i_search));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MY)
								.setIndicator(TAB_MY).setContent(i_category));
		
		// start on the question tab
		mTabHost.setCurrentTabByTag(TAB_QUESTION);
		// Only the tab and the flag are set here; label colors and icons stay as the layout
		// defines them until the first click or message.
		mTabFlag = TAB_QUESTION;
		
	}
	
	
	public void setListener() 
	{
		mQuestionTxt.setOnClickListener(this);
		mAnswerTxt.setOnClickListener(this);
		mMyTxt.setOnClickListener(this);
	}
	


	@Override
	public void onClick(View v) {
		// Each case selects one tab and then restyles all three labels. For example, a tap on the
		// answer label sets mTabFlag to TAB_ANSWER and shows AnswerActivity. It turns that label
		// blue with the answer focus icon and grays the other two with their normal icons. Clicks
		// on views with other ids match no case and change nothing.
		switch(v.getId()) 
		{
		case R.id.activity_main_tab_questionTxt:
			mTabFlag = TAB_QUESTION;
			
			mTabHost.setCurrentTabByTag(TAB_QUESTION);
			
			mQuestionTxt.setTextColor(getResources().getColor(R.color.blue));
			
			Drawable homeTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_home_focus);
			// setCompoundDrawables draws with the drawable's current bounds, which are empty right
			// after loading, so each icon gets bounds of its minimum size or it would not appear.
			homeTabDrawable.setBounds(0, 0, homeTabDrawable.getMinimumWidth(), homeTabDrawable.getMinimumHeight());
			
			mQuestionTxt.setCompoundDrawables(null, homeTabDrawable, null, null);
			
			mAnswerTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable searchTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_answer_normal);
			searchTabDrawable.setBounds(0, 0, searchTabDrawable.getMinimumWidth(), searchTabDrawable.getMinimumHeight());
			
			mAnswerTxt.setCompoundDrawables(null, searchTabDrawable, null, null);
			
			mMyTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable othersTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_category_normal);
			othersTabDrawable.setBounds(0, 0, othersTabDrawable.getMinimumWidth(), othersTabDrawable.getMinimumHeight());
			
			mMyTxt.setCompoundDrawables(null, othersTabDrawable, null, null);
			
			break;
		case R.id.activity_main_tab_answerTxt:
			mTabFlag = TAB_ANSWER;
			
			mTabHost.setCurrentTabByTag(TAB_ANSWER);
			
			Drawable searchHomeTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_home_normal);
			searchHomeTabDrawable.setBounds(0, 0, searchHomeTabDrawable.getMinimumWidth(), searchHomeTabDrawable.getMinimumHeight());
			
			mQuestionTxt.setTextColor(getResources().getColor(R.color.gray));
			mQuestionTxt.setCompoundDrawables(null, searchHomeTabDrawable, null, null);
			
			mAnswerTxt.setTextColor(getResources().getColor(R.color.blue));
			
			Drawable searchSearchTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_answer_focus);
			searchSearchTabDrawable.setBounds(0, 0, searchSearchTabDrawable.getMinimumWidth(), searchSearchTabDrawable.getMinimumHeight());
			
			mAnswerTxt.setCompoundDrawables(null, searchSearchTabDrawable, null, null);
			
			mMyTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable searchOthersTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_category_normal);
			searchOthersTabDrawable.setBounds(0, 0, searchOthersTabDrawable.getMinimumWidth(), searchOthersTabDrawable.getMinimumHeight());
			
			mMyTxt.setCompoundDrawables(null, searchOthersTabDrawable, null, null);
			
			break;
		case R.id.activity_main_tab_myTxt:
			mTabFlag = TAB_MY;
			
			mTabHost.setCurrentTabByTag(TAB_MY);
			
			mMyTxt.setTextColor(getResources().getColor(R.color.blue));
			
			Drawable othersHomeTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_category_focus);
			othersHomeTabDrawable.setBounds(0, 0, othersHomeTabDrawable.getMinimumWidth(), othersHomeTabDrawable.getMinimumHeight());
			
			mMyTxt.setCompoundDrawables(null, othersHomeTabDrawable, null, null);
			
			mQuestionTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable othersSearchTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_home_normal);
			othersSearchTabDrawable.setBounds(0, 0, othersSearchTabDrawable.getMinimumWidth(), othersSearchTabDrawable.getMinimumHeight());
			
			mQuestionTxt.setCompoundDrawables(null, othersSearchTabDrawable, null, null);
			
			mAnswerTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable othersOthersTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_answer_normal);
			othersOthersTabDrawable.setBounds(0, 0, othersOthersTabDrawable.getMinimumWidth(), othersOthersTabDrawable.getMinimumHeight());
			
			mAnswerTxt.setCompoundDrawables(null, othersOthersTabDrawable, null, null);
			
			break;
			
		}
	}
	
	
	// switches to the answer tab whenever a message arrives
	public Handler searchHandler = new Handler() {
		// Ignores the message's contents and repeats the answer case of onClick step for step, so
		// the two blocks match only if both are edited together. The no-argument Handler binds to
		// the looper of the thread that constructs this activity.
		@Override
		public void handleMessage(Message msg) 
		{
			mTabFlag = TAB_ANSWER;
			
			mTabHost.setCurrentTabByTag(TAB_ANSWER);
			
			Drawable searchHomeTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_home_normal);
			searchHomeTabDrawable.setBounds(0, 0, searchHomeTabDrawable.getMinimumWidth(), searchHomeTabDrawable.getMinimumHeight());
			
			mQuestionTxt.setTextColor(getResources().getColor(R.color.gray));
			mQuestionTxt.setCompoundDrawables(null, searchHomeTabDrawable, null, null);
			
			mAnswerTxt.setTextColor(getResources().getColor(R.color.blue));
			
			Drawable searchSearchTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_answer_focus);
			searchSearchTabDrawable.setBounds(0, 0, searchSearchTabDrawable.getMinimumWidth(), searchSearchTabDrawable.getMinimumHeight());
			
			mAnswerTxt.setCompoundDrawables(null, searchSearchTabDrawable, null, null);
			
			mMyTxt.setTextColor(getResources().getColor(R.color.gray));
			
			Drawable searchOthersTabDrawable = getResources().getDrawable(R.drawable.main_bottom_tab_category_normal);
			searchOthersTabDrawable.setBounds(0, 0, searchOthersTabDrawable.getMinimumWidth(), searchOthersTabDrawable.getMinimumHeight());
			
			mMyTxt.setCompoundDrawables(null, searchOthersTabDrawable, null, null);
		};
	};
	
}
