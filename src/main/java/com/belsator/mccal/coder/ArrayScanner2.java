/*
 * Builds a new MathValue array of up to three dimensions from a tree of nested box-bracket tokens.
 * The constructor measures the tree once: for each level it records the largest count of evaluable
 * children, and it counts brackets nested a fourth level deep. scan rejects such nesting and
 * shapes a fresh destination with the measured sizes. It then walks the tree again, evaluating
 * each leaf token with the given Evaluator and storing it at the flat index that indexInBuffer
 * derives from its bracket position.
 */
package com.belsator.mccal.coder;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;

public class ArrayScanner2 {
	
	private Token _sourceTop;
	private int _sourceDimension;
	private int []_sourceIndexSize;
	/**
	 * Counts brackets found at the fourth nesting level; countElements sets it, and any nonzero
	 * value makes scan throw.
	 */
	private int 	_numIllegalBrackets = 0;


	public ArrayScanner2(Token topBraket ){
		if (topBraket == null)
			return;
		_sourceTop = topBraket;
		_sourceDimension = 0;

		//count dimension scan 3 level
		_sourceIndexSize = countElements (topBraket);
		// A null top, or one that is not a box bracket, leaves the dimension at zero, and scan
		// then returns null.
		if (_sourceIndexSize == null){
			_sourceDimension = 0;
		}
		else {
			for (int i=0; i<3; i++){
				if (_sourceIndexSize[i] > 0) _sourceDimension++;
			}
		}
	}
	
	//count evaluable elements directly under a box bracket
	private int countElementsUnderBoxBracket (Token top){
		// Children for which isEvaluable is false are skipped; a null or non-bracket top gives 0.
		if (top == null || top.nodeType() != SAJOperator.OpenBoxBracketResult )
			return 0;
		int num = 0;
		for (Token ptr = top.left(); ptr != null; ptr = ptr.right()){
			if (ptr.isEvaluable())		num++;
		}
		return num;
	}
	
	private int[] countElements (Token top){
		if (top == null || top.nodeType() != SAJOperator.OpenBoxBracketResult )
			return null;
		
		// Only the first three slots are filled; the fourth stays 0.
		int result[] = new int[4];
		int num1 = 0, num2 = 0, num3 = 0;
		_numIllegalBrackets = 0;
		for (Token ptr1 = top.left(); ptr1 != null; ptr1 = ptr1.right()){
			if (ptr1.isEvaluable()){
				num1++;
				if (ptr1.nodeType() != SAJOperator.OpenBoxBracketResult) continue;
				Token ptr2 = ptr1.left();
				int node2 = 0;
				for (; ptr2 != null; ptr2 = ptr2.right()){
					if (ptr2.isEvaluable()){
						node2++;
						if (ptr2.nodeType() != SAJOperator.OpenBoxBracketResult) continue;
						int node3 = 0;
						for (Token ptr3 = ptr2.left(); ptr3 != null; ptr3 = ptr3.right()){
							if (ptr3.isEvaluable()){
								node3++;
								if (ptr3.nodeType() == SAJOperator.OpenBoxBracketResult) _numIllegalBrackets++;
							}
						}
						// Sizes are maxima over rows, so [[1,2],[3,4,5]] measures as {2,3}, and
						// scan leaves the trailing cells of shorter rows unwritten.
						if (num3 < node3) num3 = node3;
					}
				}
				if (num2 < node2) num2 = node2;
			}
		}
		
		result[0] = num1; result[1] = num2; result[2] = num3;
		return result;
	}
	
	public MathValue scan(Evaluator env) throws EvalException {
		if (_sourceIndexSize == null) 
			return null;
		
		if (_numIllegalBrackets > 0 ) throw new EvalException (EvalException.errorMatrixDimension); 

		MathValue dest = new MathValue();
		try {
			dest.setUpAsArrayType(_sourceIndexSize);
		} catch (MathException e) {
			throw new EvalException (e.errorCode());
		}
		
		MathValue [] destBuffer = dest.getExtraObj();
		// x2 and x3 reset when a nested bracket is entered; a plain element beside
		// brackets uses zero for the deeper indices.
		int x1=0, x2=0, x3=0;

		for (Token ptr1 = _sourceTop.left(); ptr1 != null; ptr1 = ptr1.right()){
			if (ptr1.isEvaluable()){
				if (ptr1.nodeType() != SAJOperator.OpenBoxBracketResult){
					MathValue element = destBuffer[indexInBuffer (x1, 0, 0)];
					// The element is evaluated in place before its token is passed to setNumber.
					env.eval(ptr1);
					element.setNumber(ptr1);
					x1++;
					continue;
				}
				Token ptr2 = ptr1.left();
				x2 = 0;
				for (; ptr2 != null; ptr2 = ptr2.right()){
					if (ptr2.isEvaluable()){
						if (ptr2.nodeType() != SAJOperator.OpenBoxBracketResult){
							MathValue element = destBuffer[indexInBuffer (x1, x2, 0)];
							env.eval(ptr2);
							element.setNumber(ptr2);
							x2++;
							continue;
						}
						x3 = 0;
						for (Token ptr3 = ptr2.left(); ptr3 != null; ptr3 = ptr3.right()){
							if (ptr3.isEvaluable()){
								if (ptr3.nodeType() == SAJOperator.OpenBoxBracketResult ) throw new EvalException (EvalException.errorMatrixDimension); 
								MathValue element = destBuffer[indexInBuffer (x1, x2, x3)];
								env.eval(ptr3);
								element.setNumber(ptr3);
								x3++;
							}
						}
						x2++;
					}
				}
				x1++;
			}
		}
		return dest;
	}


	private int indexInBuffer(int x1, int x2, int x3) throws EvalException{
		if (_sourceDimension == 1){
			return x1;
		}
		else if (_sourceDimension == 2){
			return _sourceIndexSize[1]*x1 + x2;
		}
		else if (_sourceDimension == 3){
			// Row-major offset: with sizes {2,3,4}, position (1,2,3) maps to 3*1*4 + 4*2 + 3 = 23,
			// the last of 24 cells.
			return _sourceIndexSize[1]*x1*_sourceIndexSize[2] + _sourceIndexSize[2]*x2 + x3;
		}
		else throw new EvalException (EvalException.errorMatrixDimension);
	}

}
