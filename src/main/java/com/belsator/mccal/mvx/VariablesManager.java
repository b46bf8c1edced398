package com.belsator.mccal.mvx;

import android.app.Activity;

import com.belsator.mccal.en.VarTable;
import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJExpression;
import com.belsator.mccal.ep.SAJOperator;
import com.belsator.mccallite.main.MA;

public class VariablesManager {
	public static final String TAG="VarMan";
	VariableViewFragment parentController;
	Evaluator _evalEnv;

	String _keyArray[];

	/** Constructor */
	public VariablesManager(VariableViewFragment parent) {
		parentController = parent;
		// The evaluation environment is the shared default one held by the application object, so
		// variables edited here are the ones every expression sees.
		_evalEnv =  ((MA)getActivity().getApplicationContext()).getDefaultEvalEnv();
		_keyArray = null;
		// Fills _keyArray up front so getTitleAt can index it by position straight away.
		rebuildKeyArray();
	}

	/** reconstruct internal array of variable names */
	public String[] rebuildKeyArray() {
		if (_evalEnv != null) {
			VarTable table = _evalEnv.getVariableTable();
			if (table != null) {
				// _keyArray is replaced only when both the environment and its table exist;
				// otherwise the previous array, possibly null, is kept.
				_keyArray = table.getKeyArray();
			}
		}
		return _keyArray;
	}

	/** Delete a variable by name */
	public void deleteItemWithName(String varName) {
		_evalEnv.getVariableTable().removeVar(varName);
		notifyDataSetChanged();
	}

	public void preparePause() { /* do nothing */
	}

	/** Interface method for the observer pattern */
	public void notifyDataSetChanged() {
		parentController.update();
		
	}

	public int size() {
		return _evalEnv.getVariableTable().size();
	}

	/** Get the title (variable name) */
	public String getTitleAt(int pos) {
		// The array is a snapshot, rebuilt by the fragment's update() after a variable is added,
		// deleted or imported.
		if (_keyArray == null) { // to check safe side
			rebuildKeyArray();
		}
		// An out-of-range position gives an empty name rather than throwing.
		return (pos >= 0 && pos < _keyArray.length) ? _keyArray[pos] : "";
	}

	public String getValueAt(int pos) {
		String key = getTitleAt(pos);
		return getValueWithKey(key);
	}

	public String getValueWithKey(String key) {
		MathValue num = _evalEnv.getVariableTable().lookupLocal(key);
		// A name with no stored value gives an empty value, as its list row shows.
		return num != null ? num.toString() : "";
	}

	/** Get the actual value stored in the environment */
	public MathValue getNumberAt(int pos) {
		String key = getTitleAt(pos);
		MathValue num = _evalEnv.getVariableTable().lookupLocal(key);
		return num;
	}

	/** Get the actual value stored in the environment */
	public MathValue getNumberWithKey(String key) {
		MathValue num = _evalEnv.getVariableTable().lookupLocal(key);
		return num;
	}

	/**
	 * query whether or not a variable is an array variable (not a scaler
	 * variable).
	 */
	public boolean isArray(String varName) {
		MathValue num = _evalEnv.getVariableTable().lookupLocal(varName);
		return (num != null) ? num.isArrayType() : false;
	}

	/**
	 * Turn a scaler variable to an array variable whose value is the original
	 * value of the scaler.
	 */
	public boolean turnVar_Scaler2Array(String varName) throws MathException {
		// Reports false when the variable does not exist or the new array has no element storage.
		boolean converted = true;
		MathValue num = getNumberWithKey(varName);
		if (num != null) {
			MathValue temp = new MathValue();
			// A one-element array; the two trailing zeros mark unused dimensions.
			int sizes[] = { 1, 0, 0 };
			temp.setUpAsArrayType(sizes);
			MathValue tempAtZero[] = temp.getArrayObj();
			if (tempAtZero != null) {
				tempAtZero[0].setNumber(num);
				// Swapping turns the existing object into the array in place, so anyone holding
				// num sees the conversion.
				num.swapNumber(temp);
			} else {
				converted = false;
			}
		} else {
			converted = false;
		}
		return converted;
	}

	/** If the parse of newValueString is OK, then assign the value to the variable */
	public void evalString(String targetVarName, String newValueString) {
		if (newValueString == null || newValueString.length() == 0) {
			return; // // newValueString is invalid
		}
		SAJExpression exp = new SAJExpression();

		try {
			exp.compileWithException(newValueString, 0, newValueString.length());
			Token result = _evalEnv.evalUsingTree(exp.getRootNode());

			// Only a result of node type 94 is treated as assignable.
			if (result != null && result.nodeType() == SAJOperator.TopExpression) {
				MathValue num = _evalEnv.getVariableTable()
						.lookupLocal(targetVarName);
				// if there is already a target variable, or result is not
				// array, then assign.
				if (num != null || (result.right() == null)
						|| (result.right().nodeType() != SAJOperator.AssignEvaluable)) {
					Token r = result.right();
					if (r != null) {
						int rcode = r.nodeType();
						// Results of node types 90, 95 and 99 are never copied into the variable.
						if ((rcode != 90) && (rcode != 95) && (rcode != 99)) {
							num.setNumber(result);
						}
					}
				}
			}
		} catch (EvalException e) {
			// Evaluation errors are dropped, so a bad string leaves the variable unchanged with no
			// report.
			e.errorCode();
			/* ignore */
		}
	}

	/** Evaluate an expression without a specific target variable */
	public void evalStringForAdd(String newValueString) {
		if (newValueString == null || newValueString.length() == 0) {
			return; // newValueString is invalid
		}
		SAJExpression exp = new SAJExpression();

		try {
			exp.compileWithException(newValueString, 0, newValueString.length());
			// Any assignment inside the expression creates or updates variables directly in the
			// environment.
			_evalEnv.evalUsingTree(exp.getRootNode());
		} catch (EvalException e) {
			/* ignore */
		}
	}

	/** Add variables. */
	public void add(String varString, String valueString) {
		evalString(varString, valueString);
		// The view is refreshed after every add, even when evaluation failed.
		notifyDataSetChanged();
	}

	public String exportVariables(boolean useResource) {
		return _evalEnv.getVariableTable().exportVarTable(getActivity(), useResource);
	}

	public void importVariables() {
		_evalEnv.getVariableTable().importVarTable(getActivity());
		notifyDataSetChanged();
	}

	private Activity getActivity() {
		return parentController.getActivity();
	}
}
