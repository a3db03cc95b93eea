/*
 * Drives the public-account SDK from one test screen and prints every result to standard output.
 * onCreate starts the SDK through the factory singleton, inflates the layout and gives each button
 * one API call. A switch restarts the SDK with one of two user and root-URL pairs, then refills
 * the account-id fields. Each button handler reads its EditText, adds fixed paging or timestamp
 * arguments and calls IPublicAccountAPI. In onStart the activity registers with DispatchController
 * for a set of request tags, and loadDataCompleted prints the entities for those tags. The TEST or
 * OFFICIAL mode set by initWidget changes the arguments that several handlers send.
 */
package com.bellarix.PublicAccount.sdk.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.bellarix.PublicAccount.sdk.R;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaBasic;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.bellarix.PublicAccount.sdk.util.URLHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestActivity extends Activity implements PublicAccountCallback {

    public Context mContext;
    public IPublicAccountAPI mApi;
    public PublicAccountAPIFactory mFactory;

    /**
     * Mode values that initWidget stores in TYPE; handlers compare TYPE against them to choose
     * arguments.
     */
    private final int TEST = 10;
    private final int OFFICIAL = 20;

    /**
     * Account id for the current mode, set only by initWidget; onComplainAccount sends it directly
     * instead of reading a text field.
     */
    private String PA_UUID ;
    private int TYPE;

    private Switch mSwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same context is passed to every later initSDK call, including the ones made by the
        // switch listener.
        mContext = this.getApplicationContext();         
        mFactory = PublicAccountAPIFactory.getInstance();
        // The first start passes an empty root URL; the check below then compares
        // URLHandler.APP_ROOT_URL with the root URL that the checked branch of the switch uses.
        mFactory.initSDK(mContext, "sip:+15550100001@ims.example","");
        mApi =  mFactory.getAPI();
        
        // The layout must be inflated before any findViewById call, including the ones inside
        // initWidget below.
        setContentView(R.layout.test_layout);
        
        mSwitch = (Switch) this.findViewById(R.id.url_switch);
        // Sets the starting mode and switch state to match the root URL the SDK already holds, so
        // the switch reflects the current endpoint.
        if (URLHandler.APP_ROOT_URL.equals("http://203.0.113.1/padata/eclient/msg")){
        	initWidget(TEST);
        	mSwitch.setChecked(true);
        }else{
        	initWidget(OFFICIAL);
        	mSwitch.setChecked(false);
        }
        
        // The listener is attached after the first setChecked call, so that call does not trigger
        // a second initSDK.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					// Checking the switch restarts the SDK with the TEST user and root URL, then
					// refills every id field with the TEST account id.
					mFactory.initSDK(mContext, "sip:+15550100002@ims.example","http://203.0.113.1/padata/eclient/msg");
					initWidget(TEST);
					
				}else{
					// Unchecking restarts the SDK with the OFFICIAL user and root URL.
					mFactory.initSDK(mContext, "sip:+15550100003@ims.example","http://203.0.113.2:81/interface/index.php");
					initWidget(OFFICIAL);
					
				}
			}
		});
        
        findViewById(R.id.display_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ondisplay();
            }
        });
        
        findViewById(R.id.search_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onsearch();
            }
        });
        
        findViewById(R.id.search_account_detail_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onDetail();
            }
        });
        
        findViewById(R.id.followed_accounts_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onFollowed();
            }
        });
        
        findViewById(R.id.follow_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onFollowAccount();
            }
        });
        
        findViewById(R.id.unfollow_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onUnFollowAccount();
            }
        });
        
        findViewById(R.id.history_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onLookOverHistoryMsg();
            }
        });
        
        findViewById(R.id.complain_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onComplainAccount();
            }
        });
        
        findViewById(R.id.menu_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onGetMenu();
            }
        });

    }
    
    /**
     * Records the mode in TYPE and writes that mode's account id into all five id fields, so every
     * handler starts from the same account. Any type other than TEST falls to the OFFICIAL id.
     */
    private void initWidget(int type){
    	TYPE = type;
    	EditText search_account_detail_et = (EditText) findViewById(R.id.search_account_detail_et);
    	EditText follow_account_et = (EditText) findViewById(R.id.follow_account_et);
    	EditText unfollow_account_et = (EditText) findViewById(R.id.unfollow_account_et);
    	EditText history_msg_et = (EditText) findViewById(R.id.history_msg_et);
    	EditText menu_account_et = (EditText) findViewById(R.id.menu_account_et);
		if (type == TEST){
    		PA_UUID = "5359e4d5e4b0d3e5d4978ed5";
    	}else{
    		PA_UUID = "520754";
    	}	
		search_account_detail_et.setText(PA_UUID);
		follow_account_et.setText(PA_UUID);
		unfollow_account_et.setText(PA_UUID);
		history_msg_et.setText(PA_UUID);
		menu_account_et.setText(PA_UUID);
		
    }
    
    /**
     * Formats the current local time as year-month-day hours:minutes:seconds with 24-hour hours. A
     * new SimpleDateFormat is built on each call because that class is not thread-safe when
     * shared.
     */
    private String getTimeStamp(){
    	SimpleDateFormat mServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	return mServerDateFormat.format(Calendar.getInstance().getTime());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Request tags whose results are delivered to loadDataCompleted
        DispatchController.getInstance().register(1001, this);
        DispatchController.getInstance().register(1002, this);
        DispatchController.getInstance().register(1003, this);
        DispatchController.getInstance().register(1004, this);
        DispatchController.getInstance().register(1006, this);
        DispatchController.getInstance().register(1008, this);
        DispatchController.getInstance().register(1010, this);
        DispatchController.getInstance().register(1012, this);
    }

    /**
     * Removes exactly the tags that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DispatchController.getInstance().unregister(1001, this);
        DispatchController.getInstance().unregister(1002, this);
        DispatchController.getInstance().unregister(1003, this);
        DispatchController.getInstance().unregister(1004, this);
        DispatchController.getInstance().unregister(1006, this);
        DispatchController.getInstance().unregister(1008, this);
        DispatchController.getInstance().unregister(1010, this);
        DispatchController.getInstance().unregister(1012, this);
    }
    
    /**
     * Requests the first page of ten results with order 1 for the id typed in. Any exception from
     * the call is printed and not rethrown.
     */
    public void ondisplay(){
    	String id = ((EditText) findViewById(R.id.display_account_et)).getText().toString();
        int pagesize = 10;
        int pagenum = 1;
        int order = 1;
        try {
			mApi.getPublicList2(id, pagesize, pagenum, order);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Searches by the keywords typed in, asking for page 1 of 10 with order 1. Exceptions are
     * printed, as in ondisplay.
     */
    public void onsearch(){
        String keywords = ((EditText) findViewById(R.id.search_account_et)).getText().toString();
    	int pagesize = 10;
        int pagenum = 1;
        int order = 1;
        try {
			mApi.getPublicList(keywords, pagesize, pagenum, order);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The update time is sent as formatted text in OFFICIAL mode and as epoch milliseconds in TEST
     * mode. For example, 1700000000000 becomes the string "1700000000000".
     */
    public void onDetail(){
    	String uuid = ((EditText) findViewById(R.id.search_account_detail_et)).getText().toString();
    	String updateTime = getTimeStamp();
        if (TYPE == TEST){
        	updateTime = String.valueOf(System.currentTimeMillis());
        }
        mApi.getPublicDetail(uuid, updateTime);
    }
    
    /**
     * Asks for page 1 of 10 followed accounts with order 0 and a fixed corporation id, so the
     * result does not depend on any text field.
     */
    public void onFollowed(){
        int order = 0;
        int pagesize = 10;
        int pagenum = 1;
        String Corporation_id = "8888";
        try {
			mApi.getUserSubscribePublicList(order, pagesize, pagenum, Corporation_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Wraps the typed id in a single-entry request list; number 1 matches that list's size.
     */
    public void onFollowAccount(){
    	String uuid = ((EditText) findViewById(R.id.follow_account_et)).getText().toString();
        int number = 1;
        List<PublicAccountReqEntity> list = new ArrayList();
        PublicAccountReqEntity entity = new PublicAccountReqEntity();
        entity.setPa_uuid(uuid);
        list.add(entity);
        mApi.addSubscribe(number, list);
    }
    
    /**
     * Same shape as onFollowAccount: one entry built from the typed id and sent with count 1.
     */
    public void onUnFollowAccount(){
    	String uuid = ((EditText) findViewById(R.id.unfollow_account_et)).getText().toString();
        int  number = 1;
        List<PublicAccountReqEntity> list = new ArrayList();
        PublicAccountReqEntity entity = new PublicAccountReqEntity();
        entity.setPa_uuid(uuid);;
        list.add(entity);
        mApi.cancelSubscribe(number, list);
    }
    
    /**
     * TEST mode sends the typed id, the current epoch milliseconds, order 1 and a count of 10.
     * OFFICIAL mode ignores the typed id and sends a fixed id, order 0 and a fixed formatted
     * timestamp.
     */
    public void onLookOverHistoryMsg(){
    	String uuid = ((EditText) findViewById(R.id.history_msg_et)).getText().toString();
        String timestamp = String.valueOf(System.currentTimeMillis());
        int order = 1;
        int number = 10;
        if(TYPE == OFFICIAL ){
        	uuid = "4018998729";
        	order = 0;
            timestamp = "2014-08-02 16:35:32";
        }
        mApi.getPreMessage(uuid, timestamp, order, number);
    }
    
    /**
     * Only the complaint reason comes from the screen; the account id is whatever initWidget last
     * stored.
     */
    public void onComplainAccount(){
    	String uuid = PA_UUID;
        String reason = ((EditText) findViewById(R.id.complain_account_et)).getText().toString();
        mApi.complainPublic(uuid, reason);
    }
    
    /**
     * OFFICIAL mode swaps in a fixed id and a formatted timestamp. TEST mode sends the typed id
     * with epoch milliseconds.
     */
    public void onGetMenu(){
    	String uuid = ((EditText) findViewById(R.id.menu_account_et)).getText().toString();
    	String menutimestamp = String.valueOf(System.currentTimeMillis());
        if(TYPE == OFFICIAL ){
        	uuid = "4018997529";
        	menutimestamp = getTimeStamp();
        }
        mApi.getPublicMenuInfo(uuid, menutimestamp);
    }
    
    /**
     * Handles SDK results. resCode 100 means success, and then the entries in map are entities;
     * any other code means failure, and the entry for the tag is printed as an error code.
     */
    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
    	Object obj = null;
    	int key = 0;
    	// After the loop, key holds the last key the iterator returned. An empty map leaves key at
    	// 0, so neither switch below matches and nothing is printed after the loop.
    	Iterator<Map.Entry<Integer, Object>> ite = map.entrySet().iterator(); 	
        while(ite.hasNext()){  
            Map.Entry<Integer, Object> entry = ite.next();  
            obj = entry.getKey();
            // Turns the Integer key into an int by parsing its decimal text.
            key = Integer.parseInt(String.valueOf(obj));
            System.out.println("iterator key is: -->> " + key);
        }   
        
        if (resCode == 100){
        	// Tags are grouped in pairs or triples, such as 1004 and 1005. When a map holds more
        	// than one of them, whichever key the iterator returned last still reaches the same
        	// branch.
        	switch (Integer.valueOf(key)){
        	case 1001:
        		// Cast to LinkedList of PublicAccountsEntity and print each account's name and
        		// uuid. If the 1001 entry is null, a fixed message is printed instead.
        		if(map.get(1001) != null){
    				LinkedList<PublicAccountsEntity> list = (LinkedList<PublicAccountsEntity>)map.get(1001);
    				if (list != null) {
    					System.out.println("TAG_SEARCH_ACCOUNTS!!!");
    					for (int i = 0; i < list.size(); i++){ 
    			               System.out.println("account name is:-->>" + list.get(i).getName());
    			               System.out.println("account uuid is:-->>" + list.get(i).getPa_uuid());
    					}
    				}
    			}else{
    				System.out.println("\u5a0c\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\u6d7c\ufffd\ufffd\ufffd\ufffd!");
    			}
        		
        		break;
        		
        	case 1002:
        		if(map.get(1002) != null){
        			System.out.println("TAG_GET_ACCOUNT_DETAIL!!!");
        			// Example: a success map of {1002: detail} sets key to 1002 and prints the
        			// detail's company, intro, logo, name, uuid, QR code and update time.
        			PublicAccountsDetailEntity info = (PublicAccountsDetailEntity)map.get(1002);
        			System.out.println("company:" + info.getCompany());
        			System.out.println("intro:" + info.getIntro());
        			System.out.println("logo:" + info.getLogo());
        			System.out.println("name:" + info.getName());
        			System.out.println("uuid:" + info.getPa_uuid());
        			System.out.println("qrcode:" + info.getQrcode());
        			System.out.println("updateTime:" + info.getUpdatetime());
        		}
        		break;
        		
        	case 1003:
        		if(map.get(1003) != null){
    				LinkedList<PublicAccountsEntity> list = (LinkedList<PublicAccountsEntity>)map.get(1003);
    				if (list != null) {
    					System.out.println("TAG_GET_FOLLOWED_ACCOUNTS!!!");
    					for (int i = 0; i < list.size(); i++){ 
    			               System.out.println("account name is:-->>" + list.get(i).getName());
    			               System.out.println("account uuid is:-->>" + list.get(i).getPa_uuid());
    					}
    				}
    			}
        		break;
        		
        	case 1004:
        	case 1005:
        		System.out.println("follow is successed----->>");
        		// The follow branch confirms success first, then prints an account name only if
        		// the map also carries a 1005 entry.
        		obj = map.get(1005);
        		if (obj != null){
        			PublicAccountsEntity entity = (PublicAccountsEntity) obj;
        			System.out.println("name: " + entity.getName());
        		}
        		break;
        		
        	case 1006:
        	case 1007:
        		System.out.println("unfollow is successed----->>");
        		// Same pattern as the follow branch, reading the extra account from 1007.
        		obj = map.get(1007);
    			if (obj != null){
        			PublicAccountsEntity entity = (PublicAccountsEntity) obj;
        			System.out.println("name: " + entity.getName());
        		}
        		break;
        		
        	case 1008:
        	case 1009:
        		if(map.get(1008) != null){
        			System.out.println("TAG_GET_HISTORY_MESSAGE!!!");
        			// For each message, prints its own fields, then the author of each article
        			// when an article list exists, then the fields of its MediaBasic. getBasic()
        			// is dereferenced for every message.
        			LinkedList<MsgContentEntity> list = (LinkedList<MsgContentEntity>) map.get(1008);
        			if(list != null){
        				for(int i = 0; i < list.size(); i ++){
        					MsgContentEntity entity = list.get(i);
        					System.out.println("create time is: " + entity.getCreate_time());
        					System.out.println("media type is: " + entity.getMedia_type());
        					System.out.println("media uuid is: " + entity.getBasic().getMedia_uuid());
        					System.out.println("msg uuid is: " + entity.getMsg_uuid());
        					System.out.println("pa uuid is: " + entity.getPa_uuid());
        					System.out.println("text is: " + entity.getText());
        					if(entity.getArticleList() != null){
        						for(int j = 0; j < entity.getArticleList().size(); j ++){
        							System.out.println("article is: " + ((MediaArticle) entity.getArticleList().get(j)).getAuthor());
        						}
        					}
        					System.out.println();
        					MediaBasic basicEntity = entity.getBasic();
        					System.out.println("article media_uuid is: " + basicEntity.getMedia_uuid());
        					System.out.println("article originnal_link is: " + basicEntity.getOriginal_link());
        					System.out.println("article pa_uuid is: " + basicEntity.getPa_uuid());
        					System.out.println("article thumb_link is: " + basicEntity.getThumb_link());
        					System.out.println("article title is: " + basicEntity.getTitle());
        				}
        			}
        		}
        		
        		// Whether or not the 1008 list was present, an optional account in 1009 is printed
        		// afterwards.
        		obj = map.get(1009);
    			if (obj != null){
        			PublicAccountsEntity entity = (PublicAccountsEntity) obj;
        			System.out.println("name: " + entity.getName());
        		}
        		break;
        		
        	case 1010:
        	case 1011:
        		System.out.println("complain is successed----->>");
        		// Prints an optional account from 1011 after the complaint success line.
        		obj = map.get(1011);
    			if (obj != null){
        			PublicAccountsEntity entity = (PublicAccountsEntity) obj;
        			System.out.println("name: " + entity.getName());
        		}
        		break;
        	
        	case 1012:
        	case 1013:
        	case 1014:
        		// The menu tag can arrive with up to three entries: 1012 holds a MenuInfoEntity
        		// whose menus are listed, 1013 holds menu text, and 1014 holds an account.
        		obj = map.get(1012);
        		if(obj != null){
        			System.out.println("TAG_GET_PUBLIC_MENU_INFO!!!");
        			LinkedList<MenuInfoEntity.menu> list = ((MenuInfoEntity)obj).getMenuList();
        			if(list != null){
        				for(int i = 0; i < list.size(); i ++){
        					MenuInfoEntity.menu entity = list.get(i);
        					System.out.println("commandid is: " + entity.getCommandid());
        					System.out.println("priority is: " + entity.getPriority());
        					System.out.println("title is: " + entity.getTitle());
        					System.out.println("type is: " + entity.getType());
        					System.out.println("submenulist is: " + entity.getSubMenuList());
        				}
        			}
        		}
        		
        		obj = map.get(1013);
        		// The cast accepts null, so "menuString: null" is printed when 1013 is missing.
        		String menuString = (String) obj;
    			System.out.println("menuString: " + menuString);
        		
        		obj = map.get(1014);
    			if (obj != null){
        			PublicAccountsEntity entity = (PublicAccountsEntity) obj;
        			System.out.println("name: " + entity.getName());
        		}
    			break;
        	
        	}
        }else{
        	// On failure only the tags registered in onStart have a case. The value stored under
        	// the tag is printed as the error code; for example, resCode 200 with {1004: 3} prints
        	// "follow account err code is: -->>3".
        	switch (Integer.valueOf(key)){
        	case 1001:
        		System.out.println("search accounts err code is: -->>" + map.get(1001));
        		break;
        		
        	case 1002:
        		System.out.println("get account detail err code is: -->>" + map.get(1002));
        		break;
        		
        	case 1003:
        		System.out.println("get followed accounts err code is: -->>" + map.get(1003));
        		break;
        		
        	case 1004:
        		System.out.println("follow account err code is: -->>" + map.get(1004));
        		break;
        		
        	case 1006:
        		System.out.println("unfollow account err code is: -->>" + map.get(1006));
        		break;
        		
        	case 1008:
        		System.out.println("get history message err code is: -->>" + map.get(1008));
        		break;
        		
        	case 1010:
        		System.out.println("complain account err code is: -->>" + map.get(1010));
        		break;
        		
        	case 1012:
        		System.out.println("get menu info err code is: -->>" + map.get(1012));
        		break;
        	}
        }
    }
}
