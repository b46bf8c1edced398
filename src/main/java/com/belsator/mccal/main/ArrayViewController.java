/*
 * Turns one array variable of one to three dimensions into a flat list of rows, each labelled with
 * its indexed name and value, and writes evaluated expressions into a chosen element. The
 * constructor reads the variable's dimension and extents and fixes the row count, which is zero
 * when the variable is absent or its shape is out of range. A row position selects the element at
 * that position in the variable's element array and is split into indexes in row-major order for
 * the label. Row taps go back to the Aa activity, which opens its edit dialog and later calls
 * evalString to store the new value.
 */
package com.belsator.mccal.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccallite.main.R;

public class ArrayViewController implements AdapterView.OnItemClickListener {
  protected Aa _context;
  protected Evaluator _evalEnv;
  protected MathValue _arrayVar;
  protected String _name;
  protected int _arraySize;
  protected int _arrayDimension;
  protected int[] _arrayIndexes;

  public ArrayViewController(Aa context, ListView lv, Evaluator evalEnv, String keystring) {
    ArrayCustomAdapter ca = new ArrayCustomAdapter(context);
    lv.setAdapter(ca);
    lv.setOnItemClickListener(this);
    _context = context;
    _evalEnv = evalEnv;
 
    lv.setBackgroundColor(Define.getInstance().editorBackColor);
    lv.setCacheColorHint(Define.getInstance().editorBackColor);

    _name = keystring;
    // Only the local variable table is searched for the name.
    _arrayVar = evalEnv.getVariableTable().lookupLocal(keystring);
    if (_arrayVar == null){
      _arraySize = 0;
      _arrayDimension = 0;
      _arrayIndexes = null;
    } else {
      _arrayDimension = _arrayVar.getArrayDimension();
      _arrayIndexes = _arrayVar.getArrayIndexes();
      
      // A dimension outside 1..3 or any extent of zero or less gives an empty list; e.g. extents
      // {2,3} give 6 rows.
      boolean checkFlag = false;
      if (_arrayDimension < 1 || _arrayDimension > 3)
        checkFlag = true;
      int numElements = 1;
      for (int i = 0; i < _arrayDimension; i++){
        if (_arrayIndexes[i] <= 0)
          checkFlag = true;
        numElements *= _arrayIndexes[i];
      }
      if (checkFlag)
        _arraySize = 0;
      else 
        _arraySize = numElements;
    }
  }
 
  /**
   * Compiles the whole string, evaluates its tree and writes into targetNumber only when the
   * result's node type is 94 with a right child whose type is not excluded. The whole result token
   * goes to setNumber. Compile or evaluation errors become a toast with the error code; null or
   * empty text does nothing.
   */
  public void evalString(MathValue targetNumber, String newValueString){
    if (newValueString == null || newValueString.length() == 0){
      return ;
    } 
    SAJExpression exp = new SAJExpression();
    boolean compileFailed = false;
    int errorNo = 0;
    try{
      exp.compileWithException(newValueString, 0, newValueString.length());
      Token result = _evalEnv.evalUsingTree(exp.getRootNode());
      // A null result ends quietly, with no toast and no change.
      if (result == null )
        return ;
      int code0 = result.nodeType();
      if (code0 == 94){
        if (targetNumber != null){
          Token r = result.right();
          if (r != null){
            int rcode = r.nodeType();
            // results of these node types are not stored
            if (rcode == 90 || rcode == 95 || rcode == 99)
               return ;
            targetNumber.setNumber(result);
          }
        }
      }
    } catch (EvalException e){
      compileFailed = true;
      errorNo = e.errorCode();
    }
    if (compileFailed)
      _context.displayToast(errorNo);
    return ;   
  }

  
  // clicking on item
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    // Positions outside the row count are ignored.
    if (position < 0 || position >= this.size())
      return ;
    // The dialog gets the indexed name and the element object itself, so evalString later writes
    // into that same element.
    _context.setUpDialogForElement(this.getItemNameWithIndexAt(position), this.getItemAt(position));
  }
 
  public int size(){
    return _arraySize;
  }

  /**
   * The position indexes the element array directly; null comes back when there is no array or it
   * is shorter than the position.
   */
  private MathValue getItemAt(int position){
    MathValue arrayElement;
    MathValue[] arrayArray = _arrayVar.getExtraObj();
    if (arrayArray != null && arrayArray.length > position)
      arrayElement = arrayArray[position];
    else
      arrayElement = null;
    return arrayElement;
  }

  /**
   * Returns null when getItemAt finds no element. One bracket pair is added per dimension; e.g.
   * name "m" with extents {2,3} at position 4 becomes "m[1][1]".
   */
  public String getItemNameWithIndexAt(int position){
    String retval;
    int [] index = resolveIndex(position);
    MathValue arrayElement = getItemAt(position);
    if (arrayElement != null){
      final StringBuilder sb = new StringBuilder();
      sb.append(_name);
      for (int i = 0; i < _arrayDimension; i++){
        sb.append('[');
        sb.append(index[i]);
        sb.append(']');
      }
      retval = sb.toString();
    } else 
      retval = null;
    return retval;    
  }
  
  /**
   * Zero-based row-major split with the last index varying fastest. With extents {2,3,4}, position
   * 17 gives index2 = 17 % 4 = 1, temp = 4, index1 = 4 % 3 = 1, index0 = 4 / 3 = 1, so [1][1][1],
   * and 1*12 + 1*4 + 1 = 17.
   */
  private int[] resolveIndex(int position){
    int[] index = new int[3]; // max dim == 3 
    if (_arrayDimension == 3){
      index[2] = position % _arrayIndexes[2]; // dim3
      int temp = position / _arrayIndexes[2];
      index[1] =  temp % _arrayIndexes[1];
      index[0] = temp / _arrayIndexes[1];
    } else if (_arrayDimension == 2){
      index[2] = 0; // not used for dim == 2
      index[1] = position % _arrayIndexes[1]; // dim2
      index[0] = position / _arrayIndexes[1]; // dim1;
    } else { // _arrayDimension == 1
      index[0] = position; // dim1
      index[2] = 0; // not used for this dim
      index[1] = 0; // not used for this dim
    }

    return index;
  }
  
  /**
   * Holder class containing any required views used in the list
   */
  private static class ViewHolder {
    TextView firstView;  // name
    TextView secondView; // value
  }
  
  /**
   * The row count comes from the outer controller. getItem returns null, so row content comes only
   * from bindViewData.
   */
  protected class ArrayCustomAdapter extends BaseAdapter {
    public final static int NameFontSize = 19;
    public final static int ValueFontSize = 19;
    public final static int NameTextColor = 0xffffff00;
    Context _context;
    LayoutInflater _inflater;

    public ArrayCustomAdapter(Context context){
      _context = context;
      _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }

    @Override
    public int getCount() {
        return ArrayViewController.this.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
      ViewHolder h;
      // Rows are recycled: a new row is inflated and styled once, and its ViewHolder is kept as
      // the tag for reuse.
      if(convertView == null){
          // If convertView == null then nothing for us to re-use - therefore
          // create a new ViewHolder and inflate a new view
          h = new ViewHolder();
          convertView = _inflater.inflate(R.layout.row_variable, null);
          h.firstView = (TextView)convertView.findViewById(R.id.textFirst);
          h.firstView.setTextSize(NameFontSize);
          h.firstView.setTextColor(NameTextColor);
          h.secondView = (TextView)convertView.findViewById(R.id.textSecond);
          h.secondView.setTextSize(ValueFontSize);
          
          convertView.setTag(h);
      }else{
          // The ViewHolder is already attached to the inflated view so just
          // get
          // a reference to it
          h = (ViewHolder)convertView.getTag();
      }
      bindViewData(h, position);
      return convertView;
    }
  }
  
  /**
   * Clears both texts when there is no element, so a recycled row does not keep the last row's
   * text.
   */
  public void bindViewData(ViewHolder h, int position){
    MathValue arrayElement = getItemAt(position);
    if (arrayElement != null){
      String itemName = this.getItemNameWithIndexAt(position);
      h.firstView.setText(itemName);
      h.secondView.setText(arrayElement.toString());
    } else {
      h.firstView.setText("");
      h.secondView.setText("");      
    }
  }

}
