/*
 * Fills a MathValue array from a tree of bracket tokens. The constructor counts how many entries
 * of the given size array are positive. startScan shapes the destination with those sizes and then
 * walks the top bracket's children recursively. Each token that is neither a bracket nor a comma
 * is written into its row-major slot of the destination buffer.
 */
package com.belsator.mccal.coder;

import com.belsator.mccal.ep.MathValue;
import com.belsator.mccal.ep.Token;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.ep.MathException;
import com.belsator.mccal.ep.SAJOperator;

public class ArrayScanner {
	
	private Token _sourceTop;
	private MathValue	 _dest;
	private MathValue[] _destBuffer;
	private int _sourceDimension;
	private int []_sourceIndexSize;


	public ArrayScanner(MathValue dest, Token topBraket, int dimensions[] ){
		_dest = dest;
		_sourceTop = topBraket;
		_sourceIndexSize = dimensions;
		if (dest == null || topBraket == null || dimensions == null)
			return;
		_sourceDimension = 0;
		for (int i=0; i<_sourceIndexSize.length; i++){
			// Only positive sizes count, so sizes {3,4,0} give two dimensions.
			if (_sourceIndexSize[i] > 0) _sourceDimension++;
		}
	}
	
	public void startScan() throws EvalException {
		if (_dest == null || _sourceTop == null || _sourceIndexSize == null)
			return;

		try {
			_dest.setUpAsArrayType(_sourceIndexSize);
		} catch (MathException e) {
			throw new EvalException (e.errorCode());
		}
		_destBuffer = _dest.getExtraObj();
		int curIndex[] = new int[3];
		for (int i=0; i<curIndex.length; i++) curIndex[i] = 0;
		scanRecursive (_sourceTop.left(), 0, curIndex);
	}
	
	private void scanRecursive (Token node, int level, int curIndex[]) throws EvalException{
		if (level >= _sourceDimension || level > 3) return;
		for ( ; node != null; node = node.right()){
			if (node.nodeType()  == SAJOperator.OpenBoxBracketResult ){
				int x1,x2, x3;
				x1 = curIndex[0]; x2 = curIndex[1]; x3 = curIndex[2];
				scanRecursive (node.left(), level+1, curIndex);
				// Restores the indices the nested call changed, then advances this level so the
				// next bracket fills the next row.
				curIndex[0] = x1; curIndex[1] = x2; curIndex[2] = x3;
				curIndex[level]++;
			}
			else if (node.nodeType()  == SAJOperator.Comma ){
				//do nothing
			}
			else {
				int index = curIndex[0];
				int limit = _sourceDimension;
				for (int i = 1; i < limit; i++){
					// Row-major flattening: with sizes {3,3} and curIndex {1,2}, index is 3*1+2 =
					// 5.
					index =  _sourceIndexSize[i] * index + curIndex[i];
				}
				_destBuffer[index].setNumber(node);
				curIndex[level]++;
			}
		}
		curIndex [level]= 0;
	}

}
