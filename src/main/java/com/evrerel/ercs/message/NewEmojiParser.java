/*
 * Loads two parallel string arrays, smiley texts and tip texts, from resources. From them it
 * derives a map from each smiley text to a drawable id and a map from each text to its tip.
 * Drawable ids are found by reflection on the generated R.drawable class, using each text's
 * position in the texts array. A separate regex, compiled from a fixed inline list of "/:name@"
 * tokens, is built alongside. One shared instance is kept, created by the first getInstance call
 * with that call's context.
 */
package com.evrerel.ercs.message;

import android.content.Context;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NewEmojiParser {
    private final Context mContext;
    private static NewEmojiParser sInstance;
    public String[] mSmileyTexts;
    public String[] mSmileyTipTexts;
    public final HashMap<String, Integer> mSmileyToRes;
    public final HashMap<String, String> mSmileyTipRes;
    
    public final Pattern mPattern;

    public static NewEmojiParser getInstance(Context context) {
        // Created lazily; later calls ignore their context argument and return the first instance.
        if (sInstance == null) {
            sInstance = new NewEmojiParser(context);
        }

        return sInstance;
    }

    /**
     * The argument must be one of the loaded smiley texts; texts without a matching drawable map
     * to -1.
     */
    public int getSmileyDrawableId(String drawableTextpattern) {
        return mSmileyToRes.get(drawableTextpattern);
    }

    public String[] getSmileyTextArray() {
        return mSmileyTexts;
    }

    private NewEmojiParser(Context context) {
        mContext = context;

        // The two arrays are paired by index: entry i of the tip array belongs to entry i of the
        // texts array.
        mSmileyTexts = mContext.getResources().getStringArray(R.array.emoji_smiley_another_texts);
        mSmileyTipTexts = mContext.getResources().getStringArray(R.array.emoji_smiley_another_tip_texts);
        
        // Both maps read the arrays just loaded, so they must be built after them.
        mSmileyToRes = buildSmileyToRes();
        mSmileyTipRes = buildSmileyTipRes();
        mPattern = buildPattern();
    }

    private HashMap<String, String> buildSmileyTipRes() {
        // Iterates over the tip array but reads the texts array at the same index, so the texts
        // array must be at least as long.
        HashMap<String, String> map = new HashMap<String, String>(mSmileyTipTexts.length);
        for (int i = 0; i < mSmileyTipTexts.length; i++) {
            map.put(mSmileyTexts[i], mSmileyTipTexts[i]);
        }
        return map;
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        HashMap<String, Integer> map = new HashMap<String, Integer>(mSmileyTexts.length);
        for (int i = 0; i < mSmileyTexts.length; i++) {
            // Drawables are numbered from 1 by position: the first text (index 0) looks up
            // "expression_1", and the tenth looks up "expression_10".
            map.put(mSmileyTexts[i], getSmileyResources(i + 1 + ""));
        }
        return map;
    }

    /**
     * Reads the static int field named expression_<pic> from R.drawable. If the field does not
     * exist or cannot be read, the exception is logged and -1 is returned.
     */
    private int getSmileyResources(String pic) {
        Field field;
        int resId = -1;
        String fName = "expression_" + pic;
        try {
            field = R.drawable.class.getDeclaredField(fName);
            if (field != null)
                resId = field.getInt(null);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return resId;
    }

    private Pattern buildPattern() {
        Pattern pattern = null;
        try {
        	// The alternation matches each listed token literally; it is written inline and is not
        	// derived from the resource arrays.
        	String patternText="/:risus@|/:naughty@|/:sweat@|/:titter@|/:goodbye@|/:beat@|/:wipe@|/:pig@|/:rose@|/:tears@|/:cry@|/:hush@|/:cruel@|/:crazy@|/:grievance@|/:stool@|/:bomb@|/:kitchenknife@|/:loveliness@|/:eroticism@|/:shy@|/:complacent@|/:vomit@|/:smile@|/:angry@|/:awkward@|/:terrified@|/:coldsweat@|/:lovingheart@|/:courtship@|/:supercilious@|/:arrogance@|/:sad@|/:surprise@|/:question@|/:sleep@|/:kiss@|/:rustic@|/:decay@|/:twitchmouth@|/:cattiness@|/:struggle@|/:asleep@|/:rightprecedence@|/:hug@|/:awfully@|/:contempt@|/:dizzy@|/:soldier@|/:poor@|/:strong@|/:week@|/:handshake@|/:victory@|/:fist@|/:fade@|/:rice@|/:cake@|/:watermelon@|/:beer@|/:ladybird@|/:seduce@|/:ok@|/:loveyou@|/:coffee@|/:moon@|/:knife@|/:disappointing@|/:mauler@|/:heartbroken@|/:sun@|/:gift@|/:soccer@|/:skeleton@|/:lightning@|/:hungry@|/:sleepy@|/:curse@|/:torment@|/:digout@|/:applause@|/:solidfood@|/:leftprecedence@|/:yawn@|/:weeping@|/:threaten@|/:basketball@|/:tabletennis@|/:no@|/:shutup@|/:fortunecat@|/:doublehappiness@|/:firecracker@|/:lantern@|/:makefortune@|/:singsong@|/:shopping@|/:email@|/:graceful@|/:acclaim@|/:pray@|/:burst@|/:lollipop@|/:milk@|/:noodle@|/:banana@|/:aircraft@|/:car@|/:lheadstock@|/:carriage@|/:rheadstock@|/:cloudy@|/:rain@|/:money@|/:panda@|/:bulb@|/:windmill@|/:alarm@|/:umbrella@|/:colorball@|/:diamondring@|/:sofa@|/:tissue@|/:pill@|/:gun@|/:frog@";
            pattern = Pattern.compile(patternText);
        } catch (Exception e) {
        }
        // Null when compilation throws, since the exception is swallowed.
        return pattern;
    }
}
