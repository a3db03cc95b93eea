/*
 * Runs a live contact search screen: each edit of the search field empties the previous results,
 * switches between a shadow overlay (empty text) and the results area (non-empty text), and calls
 * countDown on a single RCSCountDownTimer built with 200L. When the timer's task runs, it posts to
 * the main handler, and doSearchContact queries ContactsUtil with the latest mSearchKey. Results
 * come back through mQueryListener, which binds them into the adapter and shows either the list or
 * the no-result text. Touching the shadow closes the screen, and tapping a result opens
 * ContactsDetailActivity. mDestroyed and the handler cleanup in onDestroy keep late callbacks from
 * touching views.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsQueryListener;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.YouMeng;

import java.util.List;

//搜索
public class ContactSearchActivity extends Activity {
    private static final MyLogger logger = MyLogger.getLogger("ContactSearchActivity");

    public final static String TAG = "ContactSearchActivity";
    private ListView mSearchListView;
	private FrameLayout mSearchListLayout;
    private ContactsSearchAdapter mSearchAdapter;
    private TextView noSearchResult;
    private ImageView mcontact_shadow;
    private ImageView mcontact_list_index_clear;
    private EditText mcontact_list_index_search_input;

    /**
     * Holds the latest field text; doSearchContact reads it when the timer task runs, so the query
     * always uses the newest text, not the text present when the timer was made.
     */
    private String mSearchKey = "";
    private ContactsQueryListener mQueryListener;
    /**
     * Created on the first edit and reused for every later edit.
     */
    private RCSCountDownTimer rcsCountDownTimer = null;
	/**
	 * Built during activity construction on the main thread, so posted runnables run there; all of
	 * its pending posts are dropped in onDestroy.
	 */
	private Handler handler = new Handler();
	/**
	 * Set in onDestroy and checked by the query listener and the posted runnable, so results
	 * arriving after destruction are ignored.
	 */
	private boolean mDestroyed = false;

    /**
     * Cached as each row view's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView conImg;
        TextView conName;
        TextView conDuty;
    }

    @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        initViews();
     }

    @Override
    protected void onResume() {
         super.onResume();
        UEProbAgent.onResume(this);
         YouMeng.onResume(this);
        }

    @Override
     protected void onPause() {
        super.onPause();
        // Clearing focus also fires the focus listener below, which hides the clear icon.
        if(mcontact_list_index_search_input.hasFocus()){
            mcontact_list_index_search_input.clearFocus();
    	}
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
        }

    @Override
     protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // A null token removes every pending runnable and message of this handler, so no queued
        // search runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews() {
        mSearchListLayout = (FrameLayout) findViewById(R.id.contacts_search_list_layout);
        mSearchListView = (ListView) findViewById(R.id.contacts_search_list);
        noSearchResult = (TextView) findViewById(R.id.contact_no_result_textView);
        mcontact_shadow = (ImageView)findViewById(R.id.search_shadow);
        mcontact_list_index_clear = (ImageView)findViewById(R.id.contact_list_index_clear);
        mcontact_list_index_search_input = (EditText) findViewById(R.id.contact_list_index_search_input);
        // Start state: shadow visible, result container, list and no-result text hidden.
        showShadow();
        mcontact_list_index_clear.setVisibility(View.GONE);
        mSearchAdapter = new ContactsSearchAdapter(this);
        mcontact_list_index_clear.setOnClickListener(new View.OnClickListener(){//清除editText内容
            @Override
            public void onClick(View v) {
            	mcontact_list_index_search_input.setText("");
                showShadow();//显示阴影背景
            }
        });


        // Replaces the adapter's list with the query result and then re-evaluates visibility.
        mQueryListener = new ContactsQueryListener() {

            @Override
            public void queryFinished(List<ContactInfo> list) {
                if (mDestroyed) {
                    return;
                }
                mSearchAdapter.bindSearchData(list);
                // The adapter is attached only once; until then getAdapter is null, which
                // showSearchList(false) treats as no results.
                if (mSearchListView.getAdapter() == null) {
                    mSearchListView.setAdapter(mSearchAdapter);
                }
                // false lets the adapter count decide: zero rows shows the no-result text.
                showSearchList(false);
                mSearchAdapter.notifyDataSetChanged();
            }
        };


		mcontact_shadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event on the shadow, including the initial press, closes the screen
                // and is consumed by returning true.
                ContactSearchActivity.this.finish();
                return true;
            }
        });

        mcontact_list_index_search_input.addTextChangedListener(new TextWatcher() {//为editText加入监听

            @Override
            public void onTextChanged(CharSequence s, int start, int before,//文本有变化
            		int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
             public void afterTextChanged(Editable s) {
                            // bindSearchData keeps the list reference, so clear empties the very
                            // list the last query delivered before any new query starts.
                            if (!mSearchAdapter.isEmpty()) {//当文本变化后，清空之前的搜索结果数据
                                mSearchAdapter.clear();
                                if (mSearchListView.getAdapter() == null) {
                                    mSearchListView.setAdapter(mSearchAdapter);
                                }
                                mSearchAdapter.notifyDataSetChanged();
                            }
                            mSearchKey = s.toString();//得到搜索关键字
                             // A non-empty key forces the list area visible before results arrive;
                             // empty text returns to the shadow, and the later doSearchContact
                             // skips the query.
                             if(!TextUtils.isEmpty(mSearchKey)) {
                            	SdkLogger.Log(TAG, "==doSearchContact==key:"+mSearchKey);
                            	showSearchList(true);
                            }else{
                            	showShadow();//显示阴影背景
                            }
                            // The task reads mSearchKey only when it runs, not when the timer is
                            // created.
                            if(rcsCountDownTimer==null){
                            	rcsCountDownTimer = new RCSCountDownTimer(200L,new RCSCountDownTimer.TodoTask() {

									@Override
									public boolean doTask() {
										handler.post(new Runnable(){

											@Override
											public void run() {
												if (!mDestroyed) {
													doSearchContact();
												}
											}

										});
										return false;
									}
                            		
                            	});
                            }
                            // Called on every change, including clearing the field to empty.
                            rcsCountDownTimer.countDown();
                        }

                    });
        
        mcontact_list_index_search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mcontact_list_index_clear.setVisibility(View.VISIBLE);
				}else{
					mcontact_list_index_clear.setVisibility(View.GONE);
				}
				
			}
		});

        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // Resolves the row from the adapter's current list at the clicked position.
				 ContactInfo Info = (ContactInfo)mSearchAdapter.getItem(position);
		         if(Info!=null){
		        	    Bundle bundle = new Bundle();
					 	bundle.putParcelable("contactInfo", Info );
						Intent intent = new Intent(ContactSearchActivity.this,ContactsDetailActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
		         }
			}
		});

        //输入框获取焦点
        mcontact_list_index_search_input.requestFocus();
    }

  //显示阴影背景
	private void showShadow(){
		mcontact_shadow.setVisibility(View.VISIBLE);
		mSearchListView.setVisibility(View.GONE);
		noSearchResult.setVisibility(View.GONE);
		mSearchListLayout.setVisibility(View.GONE);
	}

    //显示或隐藏中间列表、无结果提示
	private void showSearchList(boolean force){
		mcontact_shadow.setVisibility(View.GONE);
		if(force){
			mSearchListView.setVisibility(View.VISIBLE);
			noSearchResult.setVisibility(View.GONE);
		}else{
			if (mSearchListView.getAdapter() != null &&mSearchListView.getAdapter().getCount()>0) {
				mSearchListView.setVisibility(View.VISIBLE);
				noSearchResult.setVisibility(View.GONE);
			}else{
				mSearchListView.setVisibility(View.GONE);
				noSearchResult.setVisibility(View.VISIBLE);
			}		
		}
		mSearchListLayout.setVisibility(View.VISIBLE);		
	}

    private void doSearchContact() {
        // Empty keys never reach ContactsUtil, so clearing the field leaves the shadow showing.
        if (!TextUtils.isEmpty(mSearchKey)) {
            SdkLogger.Log(TAG, "==doSearchContact==key:"+mSearchKey);
            ContactsUtil.getInstance(this).startQuery(mSearchKey, mQueryListener);
        }
    }


    /**
     * getCount and getItem read mSearchList without a null check; both attach points set this
     * adapter only after bindSearchData, or when isEmpty is false, which means the list is
     * non-null.
     */
    private class ContactsSearchAdapter extends BaseAdapter{
    	private Context mContext;
        private List<ContactInfo> mSearchList;
    
        public ContactsSearchAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Stores the caller's list as is; clear and getItem then act on that same object.
         */
        public void bindSearchData(List<ContactInfo> SearchList) {
            mSearchList = SearchList;
        }

        @Override
        public int getCount() {
            return mSearchList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchList.get(position);
        }
        
        public void clear() {
            if (mSearchList != null) {
                mSearchList.clear();
            }
        }
            
        @Override
        public boolean isEmpty() {
            // A null list and a list with zero items both count as empty.
            return mSearchList == null || mSearchList.size() <= 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so each row uses its layout file's root as given.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_searchlist_item, null);
                viewHolder.conImg = (ImageView) convertView.findViewById(R.id.contact_search_img);               
  				viewHolder.conName = (TextView) convertView.findViewById(R.id.contact_search_name);
                viewHolder.conDuty = (TextView) convertView.findViewById(R.id.contact_search_duty);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ContactInfo info = (ContactInfo) getItem(position);

            if (info != null) {
                info.showAvatar(viewHolder.conImg, mContext);
            }
            viewHolder.conName.setText(info.name);
            viewHolder.conDuty.setText(info.organizationName);
            return convertView;
      }
    }

    /**
     * Public with a single View parameter, the signature an XML onClick attribute needs.
     */
    public void onSearchBack(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the values given here replace the default close
        // transition.
        overridePendingTransition(-1,-1);
    }
}
