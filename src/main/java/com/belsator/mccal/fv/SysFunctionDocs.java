/*
 * Loads a function reference from the app's XML asset into a list of categories, each holding
 * function entries with a name, description, string and explanation. The constructor picks the
 * Japanese asset folder when the default locale is Japan, opens the asset and hands the stream to
 * readXmlFromFile, which walks it with an XmlPullParser. During the walk the last tag name seen
 * decides which field each text node fills, and finished categories and entries are appended in
 * document order. Index lookups check the range and return an empty string, null or 0 when it is
 * out of bounds.
 */
package com.belsator.mccal.fv;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SysFunctionDocs {
    public static final boolean DEBUG_PARSER = false;

    private static final String TAG = "SysFuncDoc";
    private static final String docXml = "man.xml";
    private ArrayList<FuncCategory> categoryList = new ArrayList<FuncCategory>();

    public static final char FUNCCHAR = '#';
    public static final char PARENCHAR = '(';
    public static final char ENDOFPAREN = ')';
    public static final char DOTCHAR = '.';
    /**
     * Element names matched by readXmlFromFile: a syscat element opens a category holding catname
     * and catdesc text and any number of function elements, each with func_name, func_desc,
     * func_string and func_expl text.
     */
    public static final String SYS_CATEGORY = "syscat";
    public static final String SYS_CATEGORY_NAME = "catname";
    public static final String SYS_CATEGORY_DESC = "catdesc";
    public static final String SYS_FUNCTION_ENTRY = "function";
    public static final String SYS_FUNCTION_NAME = "func_name";
    public static final String SYS_FUNCTION_DESC = "func_desc";
    public static final String SYS_FUNCTION_STR = "func_string";
    public static final String SYS_FUNCTION_BODY = "func_expl";
    public static final boolean DEBUG_LOG = false;

    private SysFunctionDocs(){
    }

    public SysFunctionDocs(Context context) {
        this();
        String manKind = docXml;
        Locale curLocale = Locale.getDefault();
        // Only an exact match with Locale.JAPAN (language ja, country JP) selects "ja/man.xml";
        // any other locale, including ja with no country, reads "man.xml".
        if( curLocale.equals(Locale.JAPAN)) {
            manKind = "ja/" + manKind;
        }
        AssetManager assetMgr = context.getAssets();
        try {
            // A missing asset or read error is swallowed, leaving the list empty or holding only
            // the categories completed before the failure, so size() may be 0.
            InputStream is = assetMgr.open(manKind);
            readXmlFromFile( is );
            is.close();
        } catch (IOException e) {
        }
    }

    public void log(){
        int len = categoryList.size();
        FuncCategory fc;
        for( int i = 0; i< len; i++ ){
            fc =  categoryList.get(i);
            fc.log();
        }
    }

    private void add(FuncCategory cat) {
        categoryList.add(cat);
    }

    public int size() {
        return categoryList.size();
    }

    /**
     * Returns 0 for an index outside the list, so callers can loop without a separate range check.
     */
    public int functionCountOfCategoryAt( int catindex )
    {
        int num = 0;
        if( (catindex >= 0) && (catindex < categoryList.size()) )
        {
            FuncCategory fc = categoryList.get(catindex);
            if( fc != null ) {
                num = fc.size();
            }
        }
        return num;
    }

    public FuncCategory getFuncCategoryAt(int index ){
        FuncCategory cat = null;
        if( (index >= 0) && (index < size()) ){
            cat = categoryList.get( index );
        }
        return cat;
    }

    public String getCategoryNameAt( int index ){
        // Out of range gives "", but a category whose XML had no catname element gives null.
        return ((index >= 0)&&(index< size())? categoryList.get(index).getCategoryName(): "");
    }
    public String getCategoryDescAt( int index ){
        return ((index >= 0)&&(index< size())? categoryList.get(index).getCategoryDescription(): "");
    }

    /**
     * Streams the document once; categories are appended to the list as their closing tag is read,
     * so earlier contents of the list are kept.
     */
    public void readXmlFromFile( InputStream fileInput ) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                fileInput, "UTF-8"));
        XmlPullParser parser = Xml.newPullParser();
        try {
            int event;
            FuncCategory catItem = null;
            FuncDoc item = null;
            String text;
            String tag = null;

            parser.setInput(reader);

            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    /*
                     * Start tag: begin a new category or a new function
                     * entry; remember the tag for the following text.
                     */
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        // A new syscat or function element starts a fresh object; the earlier one
                        // has already been stored at its end tag.
                        if( tag.equals(SYS_CATEGORY) ){
                            catItem = new FuncCategory();
                        } else if( tag.equals( SYS_FUNCTION_ENTRY )){
                            item = new FuncDoc();
                        }
                        break;

                    /*
                     * Character string. According to the value of the
                     * <tag> variable, which points to the current tag
                     * being processed, we assign the string to
                     * appropriate object.
                     */
                    case XmlPullParser.TEXT:
                        text = parser.getText().trim();
                        // Trimming drops the whitespace between elements, so only real text
                        // reaches the field dispatch below.
                        if( text.length() != 0 )
                        {
                            // Text goes to the current category or entry chosen by the last tag; a
                            // text tag outside its parent element finds catItem or item null and
                            // throws NullPointerException.
                            if (tag.equals(SYS_CATEGORY_NAME)) catItem.setFuncCategoryName(text);
                            else if( tag.equals(SYS_CATEGORY_DESC)) catItem.setCategoryDescription(text);
                            else if( tag.equals(SYS_FUNCTION_NAME))item.setFuncName(text);
                            else if( tag.equals(SYS_FUNCTION_DESC))item.setFuncDesc(text);
                            else if( tag.equals(SYS_FUNCTION_STR) )item.setFuncString( text );
                            else if( tag.equals(SYS_FUNCTION_BODY))item.setFuncDoc( text );
                        }
                        break;

                    /*
                     * Closing tag: a finished category is added to the
                     * list, a finished function entry to its category.
                     */
                    case XmlPullParser.END_TAG:
                        // Tag is also updated on closing tags, so stray text after a closing
                        // element is matched against that element's name.
                        tag = parser.getName();
                        if( tag.equals(SYS_CATEGORY) ) {
                            add( catItem );
                            catItem = null;
                        } else if (tag.equals(SYS_FUNCTION_ENTRY) ){
                            // A function element must sit inside a syscat element, since the entry
                            // is added to the category currently open.
                            catItem.add( item );
                            item = null;
                        }
                        break;

                    default:
                        break;
                }
                event = parser.next();
            }
            reader.close();
        } catch (XmlPullParserException ex) {
        }
    }

    /**
     * An inner class, so log() can use the outer class's TAG.
     */
    public class FuncCategory
    {
        private ArrayList<FuncDoc> funcList = new ArrayList<FuncDoc>();
        private String mCategoryName = null;
        private String mCategoryDescription = null;
        public FuncCategory(){}
        public void log(){
            Log.d(TAG, mCategoryName);
            Log.d(TAG, mCategoryDescription);
            int len = funcList.size();
            FuncDoc fd;
            for( int i = 0; i< len; i++ ){
                fd = funcList.get(i);
                fd.log();
            }
        }
        /**
         * Sets the same field as setCategoryName; the parser uses this one.
         */
        public void setFuncCategoryName(String categoryName) {mCategoryName = categoryName;}
        public int size() {return funcList.size();}
        /**
         * Returns null for an out-of-range index, and each getter below passes that null on
         * instead of throwing.
         */
        public FuncDoc getItemAt(int index){
            return ((index >= 0)&&(index < size())? funcList.get(index): null);
        }
        public void add(FuncDoc item){funcList.add(item);}

        public String getCategoryName(){ return mCategoryName; }
        public String getCategoryDescription(){ return mCategoryDescription; }
        public void setCategoryName(String name){ mCategoryName = name; }
        public void setCategoryDescription(String description){ mCategoryDescription = description; }

        public String getFuncNameAt( int index ){
            FuncDoc item = getItemAt(index);
            return ((item == null)? null: item.getFuncName() );
        }
        public String getFuncDescAt( int index ){
            FuncDoc item = getItemAt(index);
            return ((item == null)? null: item.getFuncDesc() );
        }
        public String getFuncStringAt( int index ){
            FuncDoc item = getItemAt(index);
            return ((item == null)? null: item.getFuncString() );
        }
        public String getFuncDocAt( int index ){
            FuncDoc item = getItemAt(index);
            return ((item == null)? null: item.getFuncDoc() );
        }


    }

    /**
     * Holds one function element's four text fields; any field whose child element was missing or
     * empty stays null.
     */
    public class FuncDoc
    {
        String mFuncName;
        String mFuncDesc;
        /**
         * Filled from the func_string element.
         */
        String mFuncStringForPaste;
        String mFuncDoc;

        public FuncDoc(){}
        public void setFuncName(String name) { mFuncName = name; }
        public String getFuncName(){ return mFuncName; }

        public void setFuncDesc(String description){ mFuncDesc = description; }
        public String getFuncDesc(){ return mFuncDesc; }

        public void setFuncString( String stringForPaste ) { mFuncStringForPaste = stringForPaste; }
        public String getFuncString() { return mFuncStringForPaste; }

        public void setFuncDoc( String docBody ){ mFuncDoc = docBody; }
        public String getFuncDoc(){ return mFuncDoc; }

        public void log(){
            Log.d(TAG, mFuncName);
            Log.d(TAG, mFuncDesc);
            Log.d(TAG, mFuncStringForPaste);
            Log.d(TAG, mFuncDoc);
        }

    }

}
