/*
 * Holds named MathValue variables in a sorted map. Tables can be chained through a back link to
 * form nested scopes, and global-variable lookups go to the outermost table of that chain.
 * installLocal and lookupIgnoringArrayIndex accept only the single-letter names a, b, c and k.
 * Java serialization writes only keys that are a single lowercase letter, each as a char followed
 * by its value, preceded by a count; the back link is not serialized. Variables can also be
 * exported as root/McCalData/varlist/varitem XML to files obtained from
 * Utils.getExteralStorageFile, and merged back from such files.
 */
package com.belsator.mccal.en;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.belsator.mccal.csv.Utils;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJOperator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class defines a class which can store variables with their keys and
 * values. Tables can be chained through a back table to form nested scopes.
 */
public class VarTable implements Serializable {
    public static final String TAG = "VarTable";

    private static final long serialVersionUID = 1L;
    /**
     * A TreeMap keeps the keys sorted, which fixes the order used by getKeyArray, serialization
     * and XML export.
     */
    private transient Map<String, MathValue> table = new TreeMap<String, MathValue>();
    /**
     * A null back link marks the outermost table. The field is transient, so a deserialized table
     * has no back link.
     */
    private transient VarTable _backTable = null;

    /**
     * install a key/value pair into the current table
     * 
     * @param key
     * @param num
     */
    public void installLocal(String key, MathValue num) throws EvalException {
        // The name is checked before put, so a rejected name throws and leaves the table
        // unchanged.
        checkLiteVersion(key);
        table.put(key, num);
    }

    private void checkLiteVersion(String keystring) throws EvalException {
        // Null, empty and multi-letter names such as "ab" are rejected.
        if (keystring == null || keystring.length() != 1) {
            throw new EvalException(EvalException.errorVariableNotAllowedInLite);
        }

        char chl = keystring.charAt(0);

        // Only 'a', 'b', 'c' and 'k' pass; for example 'd' and 'A' throw.
        if ((chl < 'a' || chl > 'c') && chl != 'k') {
            throw new EvalException(EvalException.errorVariableNotAllowedInLite);
        }
    }

    /**
     * Applies the same rule as the other overload, but attaches the error to the variable's token.
     */
    private void checkLiteVersion(Token varToken, String keystring)
            throws EvalException {
        if (keystring == null || keystring.length() != 1) {
            throw new EvalException(varToken, EvalException.errorVariableNotAllowedInLite);
        }

        char chl = keystring.charAt(0);

        if ((chl < 'a' || chl > 'c') && chl != 'k') {
            throw new EvalException(varToken, EvalException.errorVariableNotAllowedInLite);
        }
    }

    /**
     * Look up a variable in the table using its name and return the value or
     * null. If allocFlag is true, a missing variable is created with value 0.
     * 
     * @param varToken
     * @param allocFlag
     * @return
     */

    public MathValue lookupIgnoringArrayIndex(Token varToken, boolean allocFlag)
            throws EvalException {
        String key = varToken.getVarName();
        VarTable target;

        // array names are kept in the outermost table, regular variables in
        // this one
        if (varToken.nodeType() == SAJOperator.GlobalVariable) {
            // Global variables resolve in the outermost table, even when the lookup starts from an
            // inner scope.
            target = getMostBackTable();
        } else {
            target = this;
        }

        // must check variable names to satisfy lite version.
        checkLiteVersion(varToken, key);

        // do the lookup in the table and get/create the result
        MathValue num = target.lookupLocal(key);
        // With allocFlag false, a missing variable yields null.
        if (num == null && allocFlag == true) {
            // the variable hasn't been used yet, and the caller
            // wants a new one, created so install a new one
            num = new MathValue();
            num.setRealAndLong(0);
            // The new zero value is installed in the chosen target table, which is the outermost
            // table for globals.
            target.installLocal(key, num);
        }
        return num;
    }

    /**
     * Look up an key in only the current table and return the Atom or null.
     * 
     * @param keystring
     * @return Atom
     */
    public MathValue lookupLocal(String keystring) {
        // This guard keeps null out of TreeMap.get, which throws NullPointerException on a null
        // key under natural ordering.
        if (keystring == null || keystring.length() == 0) {
            return null;
        }
        return table.get(keystring);
    }

    /**
     * Remove a variable from the table
     * 
     * @param varName
     */
    public void removeVar(String varName) {
        if (table.containsKey(varName)) {
            table.remove(varName);
        }
    }

    /**
     * Return the number of elements in this table.
     * 
     * @return number of elements
     */
    public int size() {
        return table.size();
    }

    /**
     * clear / reset the table
     */
    public void clear() {
        // Unlike clearFrontTable, this also cuts the link to the enclosing scope.
        table.clear();
        _backTable = null;
    }

    /**
     * Empties only this scope, keeps its back link and returns the enclosing table, or null at the
     * outermost table.
     */
    public VarTable clearFrontTable() {
        VarTable retval = _backTable;
        table.clear();
        return retval;
    }

    // set the backTable
    public void setBackTable(VarTable back) {
        _backTable = back;
    }

    // retun the backTable
    private VarTable getBackTable() {
        return _backTable;
    }

    // follow the back-table chain to the outermost table.
    public VarTable getMostBackTable() {
        VarTable ptr = this;
        // The walk ends at the first table whose back link is null, so the chain must not loop.
        while (ptr.getBackTable() != null) {
            ptr = ptr.getBackTable();
        }
        return ptr;
    }

    /**
     * Return the keys of the table as an array.
     * 
     * @return String[]
     */
    public String[] getKeyArray() {
        Iterator<String> it = table.keySet().iterator();
        int len = table.size();
        String[] ar = new String[len];
        int i = 0;
        // The i < len test keeps the copy inside the array sized from table.size().
        while (it.hasNext() && i < len) {
            String key = it.next();
            ar[i++] = key;
        }
        return ar;
    }

    /* Serialize only the variables named by a single lowercase letter. */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Both instance fields are transient, so the default step writes no field data; the table
        // is written by hand below.
        oos.defaultWriteObject();

        // write the count.
        Iterator<String> it = table.keySet().iterator();
        // The first pass counts the keys that will be written, so readObject knows how many pairs
        // to read. Both passes must use the same filter. Keys that fail it, such as "ab", which
        // can come in through XML import, are dropped.
        int c = 0;
        while (it.hasNext()) {
            String keystring = it.next();
            if (keystring.length() == 1
                    && Character.isLowerCase(keystring.charAt(0))) {
                c++;
            }
        }
        oos.writeInt(c);

        it = table.keySet().iterator();

        while (it.hasNext()) {
            String keystring = it.next();
            if (keystring.length() == 1
                    && Character.isLowerCase(keystring.charAt(0))) {
                // Each pair is a char key followed by its value, the same order that readObject
                // reads them back.
                oos.writeChar(keystring.charAt(0));
                oos.writeObject(table.get(keystring));
            }

        }

        return;
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        ois.defaultReadObject();

        // read the count.
        int len = ois.readInt();

        // Field initializers do not run when a Serializable object is deserialized, so the
        // transient map arrives as null and has to be created here.
        if (table == null) {
            table = new TreeMap<String, MathValue>();
        }
        for (int i = 0; i < len; i++) {
            char key = ois.readChar();
            MathValue n = (MathValue) ois.readObject();
            table.put(Character.toString(key), n);
        }

        return;
    }

    public void log() {
    }

    /**
     * Return the xml file stored. If tempFlag==true, then the temporary xml
     * file is stored.
     */
    public String exportVarTable(Context _context, boolean tempFlag) {
        File file;
        // tempFlag selects tmp_variable.xml or variable.xml, both in the databackup folder.
        if (tempFlag) {
            file = Utils.getExteralStorageFile(_context, "databackup",
                    "tmp_variable.xml");
        } else {
            file = Utils.getExteralStorageFile(_context, "databackup",
                    "variable.xml");
        }
        return exportVarTableToFile(_context, file, tempFlag);
    }

    public String saveVarTableToXMLFile(Context _context) {
        File file = Utils.getExteralStorageFile(_context, "user_data",
                "variable.xml");
        return exportVarTableToFile(_context, file, false);
    }

    private String exportVarTableToFile(Context _context, File file,
            boolean tempFlag) {
        String s = null;
        boolean failedFlag = false;

        try {
            // Any exception, including one from a null file, is caught here and makes the result
            // null.
            file.getParentFile().mkdirs();
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file, false));
            this.writeXMLTo(bos, "UTF-8");
            bos.close();
        } catch (Exception e) {
            failedFlag = true;
        }

        // On success the absolute path of the written file is returned; on failure null is
        // returned.
        if (!failedFlag && file != null) {
            s = file.getAbsolutePath();
        }

        return s;
    }

    /**
     * Merge the variables from the backup xml file into the table.
     * 
     * @return true if loading failed
     */
    public boolean importVarTable(Context _context) {
        File newXmlFile = Utils.getExteralStorageFile(_context, "databackup",
                "variable.xml");
        if (newXmlFile == null || !newXmlFile.exists()) {
            // Here true means failure: a missing backup file is reported as a failed import.
            return true;
        }
        return loadVarTableFromFile(_context, newXmlFile);

    }

    public boolean importVarTableFromDefaultXML(Context _context) {
        File newXmlFile = Utils.getExteralStorageFile(_context, "user_data",
                "variable.xml");
        if (newXmlFile == null || !newXmlFile.exists()) {
            return true;
        }
        return loadVarTableFromFile(_context, newXmlFile);
    }

    public static boolean doesDefaultXMLFileExist(Context _context) {
        File newXmlFile = Utils.getExteralStorageFile(_context, "user_data",
                "variable.xml");
        if (newXmlFile == null || !newXmlFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true on failure. On success, entries from the file are merged in and overwrite
     * same-named variables. Names read from the file are not checked against the a, b, c, k rule.
     */
    public boolean loadVarTableFromFile(Context _context, File file) {
        BufferedReader reader;
        try {
            FileInputStream fileis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fileis, "UTF-8"));
        } catch (Exception e) {
            // If the file cannot be opened, the table is left unchanged.
            return true;
        }

        Map<String, MathValue> list = null;
        boolean failedFlag = false;
        try {
            list = readXmlFrom(reader);
        } catch (Exception e) {
            failedFlag = true;
            Log.e(TAG, "read failed");
        }

        if (!failedFlag) {
            if (list != null) {
                if (table == null) {
                    table = list;
                } else {
                    Iterator<String> it = list.keySet().iterator();
                    while (it.hasNext()) {
                        String name = (String) it.next();
                        MathValue item = (MathValue) list.get(name);
                        // An existing variable with the same name is replaced by the one from the
                        // file.
                        table.put(name, item);
                    }
                }
            }
            failedFlag = false;
        }

        return failedFlag;
    }

    /**
     * Walks the parser events. One VarPair is created at the first varitem and then reused. The
     * name of the last start or end tag decides whether text is taken as a vname. On an
     * XmlPullParserException the error is logged and the entries read so far are returned.
     */
    private Map<String, MathValue> readXmlFrom(BufferedReader reader)
            throws IOException, FileNotFoundException {
        XmlPullParser parser = Xml.newPullParser();
        Map<String, MathValue> list = new TreeMap<String, MathValue>();
        VarPair item = null;

        try {
            parser.setInput(reader);

            int event = parser.getEventType();

            String tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if (tag.equals("varitem")) {
                        if (item == null) {
                            item = new VarPair();
                        }
                    } else if (tag.equals("Num")) {
                        MathValue n = new MathValue();
                        n.readFromXML(parser);
                        item.setNumber(n);
                    }

                    break;
                case XmlPullParser.TEXT:
                    if (item != null) {
                        // Trimming drops the whitespace produced by indented output, so only
                        // non-empty text inside vname sets the key.
                        String text = parser.getText().trim();
                        if (text.length() != 0) {
                            if (tag.equals("vname")) {
                                item.setKey(text);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();

                    if (tag.equals("varitem")) {
                        // The map keeps the key and value references, not the pair itself, so
                        // clearing the reused VarPair afterwards does not affect stored entries.
                        list.put(item.key, item.num);
                        item.clear();
                    }

                    break;
                }
                event = parser.next();
            }
            reader.close();
        } catch (XmlPullParserException xppe) {
            Log.e("readXml", "read exception");
        }

        return list;
    }

    /**
     * Returns 1 on success and 0 when the serializer throws IOException. Each varitem holds a
     * vname element followed by the element written by MathValue.writeToXMLserializer.
     */
    private int writeXMLTo(OutputStream os, String encoding) {
        int status = 1;

        XmlSerializer serializer = Xml.newSerializer();
        boolean failedFlag = false;

        try {
            serializer.setOutput(os, encoding);

            serializer.startDocument(null, true);
            // Indentation is safe here because readXmlFrom ignores text that is only whitespace.
            serializer
                    .setFeature(
                            "http://xmlpull.org/v1/doc/features.html#indent-output",
                            true);
            // write root tag.
            // this supresses name space creation.
            serializer.startTag(null, "root");

            serializer.startTag(null, "McCalData");

            serializer.startTag(null, "varlist");
            Iterator<String> it = table.keySet().iterator();

            while (it.hasNext()) {
                // write all the VarItem.
                String key = (String) it.next();
                MathValue num = (MathValue) table.get(key);
                serializer.startTag(null, "varitem");
                // write the string <vname>string</vname>
                serializer.startTag(null, "vname");
                serializer.text(key);
                serializer.endTag(null, "vname");
                // Write the number <Num>..</Num>
                num.writeToXMLserializer(serializer);
                serializer.endTag(null, "varitem");
            }
            serializer.endTag(null, "varlist");

            serializer.endTag(null, "McCalData");

            // end root
            serializer.endTag(null, "root");

            serializer.endDocument();
            // Flushes the output but does not close the stream; exportVarTableToFile closes it.
            serializer.flush();

        } catch (IOException ioe) {
            failedFlag = true;
        }
        if (failedFlag)
            status = 0;
        return status;
    }

    /**
     * The item class to store one var item.
     * 
     */
    public class VarPair {
        /**
         * The name from the current vname element; it is null until that element is seen and is
         * reset after each varitem.
         */
        String key;

        /**
         * The value read from the current Num element.
         */
        MathValue num;

        public void setNumber(MathValue n) {
            num = n;
        }

        public void setKey(String k) {
            key = k;
        }

        public void clear() {
            key = null;
            num = null;
        }
    }
}
