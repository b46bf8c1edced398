package com.belsator.mccal.ep;

/**
 * this clase is for the squared bracket used for the index of array variables.
 */

public class IndexRange {
	Token _varToken = null;
	SingleIndexRange ind[] = new SingleIndexRange[3];
	int _numBrackets = 0;

	public IndexRange() {
	}

	public IndexRange(Token varToken) throws EvalException {
		this();
		SingleIndexRange colona;
		if (varToken == null || varToken.left() == null) {
			throw new EvalException(varToken, EvalException.errorArrayIndex);
		}
		_varToken = varToken;
		Token ptr = varToken.left();
		for (; ptr != null; ptr = ptr.right()) {
			// Each bracket is a node of type 44 with its contents on the left. An empty bracket or
			// any other node type is rejected.
			if ((ptr.nodeType() == SAJOperator.ArrayIndex) && ptr.left() != null) {
				colona = incrementDimension();
			} else
				throw new EvalException(varToken, EvalException.errorArrayIndex);

			Token sub = ptr.left();
			// A bracket holding several ranges separated by type-2 tokens opens one new dimension
			// for each range after the first.
			while (sub != null) {
				sub = colona.makeLinks(sub);
				if (sub != null) {
					colona = incrementDimension();
					sub = sub.right();
				}
			}
		}
	}

	/*
	 * Evaluates every range after setting its max size from the array's
	 * dimensions, then loops over each selected element and copies the
	 * source number into it.
	 */
	public void assignVariableWithIndex(Evaluator env, Token varToken,
			MathValue varNum, MathValue source) throws EvalException {
		Token ptr = varToken.left();
		if (ptr == null) {
			varToken.setNumber(varNum);
		} else {
			SingleIndexRange r;
			if (source.isArrayType()) {
				throw new EvalException(varToken, EvalException.errorInSyntax);
			}
			if (false == varNum.isArrayType()) {
				throw new EvalException(varToken, EvalException.errorArrayIndex);
			}
			// step1: evaluate each range
			int[] sizes = varNum.getArrayIndexes();
			// Dimension sizes must be set on every range before it is evaluated, because setStart
			// checks against them.
			for (int i = 0; i < _numBrackets; i++) {
				r = this.getIndexAt(i);
				r.setMaxSize(sizes[i]);
				r.evalRange(env);
			}

			// once I figured out the size of each dimension, I need to loop
			// over
			// all elements.

			// makes sure there must be at least one index range exist for any
			// array
			r = this.getIndexAt(0);
			if (r != null) {
				// Every selected element gets the same scalar source. Missing lower dimensions use
				// index 0.
				for (int i = r.startPoint; r.shoudContinue(i); i += r.increment) {
					// need to check if second dimension is assigned
					SingleIndexRange r2 = getIndexAt(1);
					if (r2 != null) {
						for (int j = r2.startPoint; r2.shoudContinue(j); j += r2.increment) {
							// checking 3rd dimension
							SingleIndexRange r3 = getIndexAt(2);
							if (r3 != null) {
								for (int z = r3.startPoint; r3.shoudContinue(z); 
										z += r3.increment) {
									varNum.getObjAtIndex(i, j, z)
											.setNumber(source);
								}
							} else {
								varNum.getObjAtIndex(i, j, 0).setNumber(source);
							}
						}// end of second dimension loop
					} else {
						// only 1 dim is defined.
						varNum.getObjAtIndex(i, 0, 0).setNumber(source);
					}
				}// end of first dimension loop
			}// end of first dimension valid check
			else {
				throw new EvalException(_varToken, EvalException.errorArrayIndex);
			}
		}// end of else
	}// end of function

	public void evalVariableWithIndex(Evaluator env, Token varToken,
			MathValue varNum) throws EvalException {
		Token ptr = varToken.left();
		if (ptr == null) {
			varToken.setNumber(varNum);
		} else if (false == varNum.isArrayType()) {
			throw new EvalException(varToken, EvalException.errorArrayIndex);
		} else {
			MathValue target = this.evalRanges(env, varNum);
			varToken.setNumberShallow(target);
		}
	}

	private MathValue evalRanges(Evaluator env, MathValue varNum)
			throws EvalException {
		SingleIndexRange r;
		int[] sizes = varNum.getArrayIndexes();
		int[] targetSizes = new int[4];
		int actualDimension = 0;
		// clear the first three dimensions
		targetSizes[0] = targetSizes[1] = targetSizes[2] = 0;

		// step1: evaluate each range
		for (int i = 0; i < _numBrackets; i++) {
			r = this.getIndexAt(i);
			r.setMaxSize(sizes[i]);
			r.evalRange(env);
			targetSizes[i] = r.numElements();
			if (targetSizes[i] < 0) {
				throw new EvalException(_varToken, EvalException.errorArrayIndex);
			}
		}// end of i loop

		// The product of per-dimension counts stops at the first unset dimension, e.g. counts 2,
		// 3, 0 give 6. A product of 1 returns a plain value instead of an array.
		actualDimension = 1;
		MathValue num = new MathValue();

		// Case 1: a single element is selected
		for (int i = 0; i < 3; i++) {
			if (targetSizes[i] == 0) {
				break;
			}
			actualDimension *= targetSizes[i];
		}
		if (actualDimension == 1) {
			r = this.getIndexAt(0);
			if (r != null) {
				for (int i = r.startPoint; r.shoudContinue(i); i += r.increment) {
					// need to check if second dimension is assigned
					SingleIndexRange r2 = getIndexAt(1);
					if (r2 != null) {
						for (int j = r2.startPoint; r2.shoudContinue(j); j += r2.increment) {
							// checking 3rd dimension
							SingleIndexRange r3 = getIndexAt(2);
							if (r3 != null) {
								for (int z = r3.startPoint; r3.shoudContinue(z); 
										z += r3.increment) {
									num.setNumber(varNum.getObjAtIndex(i, j, z));
								}
							} else {
								num.setNumber(varNum.getObjAtIndex(i, j, 0));
							}
						}// end of second dimension loop
					} else {
						// only 1 dim is defined.
						num.setNumber(varNum.getObjAtIndex(i, 0, 0));
					}
				}// end of first dimension loop
			}// end of first dimension valid check
			else {
				throw new EvalException(_varToken, EvalException.errorArrayIndex);
			}
			return num;
		}

		try {
			num.setUpAsArrayType(targetSizes);
		} catch (MathException e) {
			throw new EvalException(e.errorCode());
		}
		// the whole array is parsed in a loop. row-first order.
		// k, is the offset of the target array. it increases monotonically.
		r = this.getIndexAt(0);
		// k, lp2 and lp3 index the new array from 0 in each dimension, while i, j and z walk the
		// source positions.
		int k=0;
		if (r != null) {
			for (int i = r.startPoint; r.shoudContinue(i); i += r.increment) {
				int lp2 = 0;
				// need to check if second dimension is assigned
				SingleIndexRange r2 = getIndexAt(1);
				if (r2 != null) {
					for (int j = r2.startPoint; r2.shoudContinue(j); j += r2.increment) {
						int lp3 = 0;
						// checking 3rd dimension
						SingleIndexRange r3 = getIndexAt(2);
						if (r3 != null) {
							for (int z = r3.startPoint; r3.shoudContinue(z); 
									z += r3.increment) {
								num.getObjAtIndex(k, lp2, lp3)
										.setNumber(varNum.getObjAtIndex(i, j, z));
								lp3++;
							}
						} else {
							num.getObjAtIndex(k, lp2, 0).setNumber(
									varNum.getObjAtIndex(i, j, 0));
						}
						lp2++;
					}// end of second dimension loop
				} else {
					// only 1 dim is defined.
					num.getObjAtIndex(k, 0, 0).setNumber(
							varNum.getObjAtIndex(i, 0, 0));
				}
				k++;
			}// end of first dimension loop
		}// end of first dimension valid check
		else {
			throw new EvalException(_varToken, EvalException.errorArrayIndex);
		}

		// drop dimensions of size 1 from the resulting shape
		int s = 0;
		// Dimensions of size 1 are squeezed out, e.g. a shape 1, 4, 2 becomes 4, 2, 0. Scanning
		// stops at the first unset dimension.
		for (int p = 0; p < 3; p++) {
			int v = targetSizes[p];
			if (v == 0) {
				break; //lower dimension unchanged
			}
			if (v <= 1) {
				continue; //ignore this dimension
			} else {
				// v > 1, should use the value
				targetSizes[s] = v;
				s++;
			}
		}
		for (;s<=2; s++) {
			targetSizes[s] =0;
		}
		num.setAsArrayType(targetSizes, num.getExtraObj());				
		return num;
	}

	public SingleIndexRange getCurrentIndex() throws EvalException
	{
		// Valid only after at least one bracket and no more than three, because ind has three
		// slots.
		if (_numBrackets<=0 || _numBrackets>3) {
			throw new EvalException(EvalException.errorArrayIndex);
		}
		return ind[_numBrackets-1];
	}

	public SingleIndexRange getIndexAt(int dim) throws EvalException
	{
		if (dim<0 || dim>=3) {
			throw new EvalException(EvalException.errorArrayIndex);
		}
		return ind[dim];
	}

	public boolean isOutOfRange()
	{
		// This also reports 3 brackets as out of range, unlike getCurrentIndex, which accepts 3.
		return ((_numBrackets <= 0) || (_numBrackets >= 3));
	}

	/**
	 * Number of bracket dimensions parsed so far.
	 */
	public int getDimension() {
		return _numBrackets;
	}

	public SingleIndexRange incrementDimension() throws EvalException {
		_numBrackets++;
		// A fourth dimension is rejected. The counter stays incremented.
		if (_numBrackets > 3) {
			throw new EvalException(_varToken, EvalException.errorArrayIndex);
		}
		SingleIndexRange s = getCurrentIndex();
		if (s == null) {
			s = new SingleIndexRange();
			this.ind[_numBrackets - 1] = s;
		}
		return s;
	}

	public class SingleIndexRange {
		public int startPoint = 0;
		public int increment = 0;
		public int endPoint = 0;

		public Token startToken = null;
		public Token increToken = null;
		public Token endToken = null;
		int sizeOfRow = -1;
		boolean flagWithoutColon = false;

		public SingleIndexRange() {
		}

		public void setMaxSize(int s) {
			sizeOfRow = s;
		}

		public int getMaxSize() {
			return sizeOfRow;
		}

		public int numElements() {
			if (flagWithoutColon) {
				return 1;
			}
			// Counts elements from start to end inclusive in steps of increment, e.g. start 2, end
			// 8, increment 3 gives (8-2)/3+1 = 3 elements (2, 5, 8). A bare index with no colon
			// always counts as one element.
			return ((endPoint - startPoint) / increment + 1);
		}

		public boolean shoudContinue(int index) {
			boolean flag = true;
			// A positive increment stops once the index passes endPoint; otherwise the loop is
			// treated as counting down and stops below endPoint.
			if (increment > 0) {
				if (index > endPoint) {
					flag = false;
				}
			} else {
				// decrement
				if (index < endPoint) {
					flag = false;
				}
			}
			return flag;
		}

		// links the start, increment and end tokens of one range and returns
		// the token that ended the scan, or null
		public Token makeLinks(Token topToken) throws EvalException {
			if (topToken == null) {
				throw new EvalException(EvalException.errorInSyntax);
			}

			int countColon = 0;
			int countNumber = 0;
			Token tailToken = topToken;
			Token ptr = topToken;
			// Scans one range up to the token of type 2 or the end of the chain. Each token must
			// be evaluable or a colon (type 30); anything else is rejected.
			while ((ptr != null) && (ptr.nodeType() != SAJOperator.Comma)) {
				if (ptr.isEvaluable()) {
					countNumber++;
				} else if (ptr.nodeType() == SAJOperator.Colon_Operator_Pre) {
					countColon++;
				} else {
					throw new EvalException(ptr, EvalException.errorArrayIndex);
				}
				ptr = ptr.right();
			}
			tailToken = ptr;

			// The counts of numbers and colons select the form of the range: ":" alone, "a",
			// "a:b", "a::b", "a:b:c" and their variants. Any other mix is an error.
			if (countNumber == 0) {
				if (countColon == 1) {
					startToken = topToken;
					endToken = topToken;
					increToken = null;
				} else {
					throw new EvalException(topToken, EvalException.errorArrayIndex);
				}
			} else if (countNumber == 1) {
				if (countColon == 0) {
					startToken = topToken;
					endToken = null;
					increToken = null;
					flagWithoutColon = true;
				} else if (countColon == 1) {
					startToken = topToken;
					endToken = topToken.right();
					increToken = null;
				} else if (countColon == 2) {
					startToken = topToken;
					increToken = topToken.right();
					endToken = increToken.right();
				} else {
					throw new EvalException(topToken, EvalException.errorArrayIndex);
				}
			} else if (countNumber == 2) {
				if (countColon == 1) {
					startToken = topToken;
					increToken = null;
					endToken = topToken.right().right();
				} else if (countColon == 2) {
					// With two numbers and two colons, a leading colon means the start was left
					// out, so the increment is the first number after it.
					if (topToken.nodeType() == SAJOperator.Colon_Operator_Pre) {
						startToken = topToken;
						increToken = topToken.right();
						endToken = increToken.right().right();
					} else {
						startToken = topToken;
						increToken = topToken.right().right();
						endToken = increToken.right();
					}

				} else {
					throw new EvalException(topToken, EvalException.errorArrayIndex);
				}
			} else if (countNumber == 3) {
				if (countColon == 2) {
					startToken = topToken;
					increToken = topToken.right().right();
					endToken = increToken.right().right();
				} else {
					throw new EvalException(topToken, EvalException.errorArrayIndex);
				}
			} else {
				throw new EvalException(topToken, EvalException.errorArrayIndex);
			}

			// Returns the token that stopped the scan, or null at the end of the chain, so the
			// caller can start the next dimension after it.
			return tailToken;
		}

		// export the evaluation of range on exposed tokens
		public void evalRange(Evaluator env) throws EvalException {
			// Start must be set before end, because an end without a token copies startPoint.
			this.setStart(env);
			this.setIncrement(env);
			this.setEnd(env);
		}

		public void setStart(Evaluator env) throws EvalException {
			if ((startToken == null) || (startToken.nodeType() == SAJOperator.Colon_Operator_Pre)) {
				startPoint = 0;
			} else {
				env.eval(startToken);
				if (false == startToken.isIntegerType()) {
					throw new EvalException(startToken, EvalException.errorNotInteger);
				}
				;
				long val = startToken.getLongVal();
				if (val < 0 || val > 4000) {
					throw new EvalException(startToken, EvalException.errorArgumentOutOfRange);
				}
				startPoint = (int) val;
			}

			// The start is checked against the size set by setMaxSize, so setMaxSize must run
			// before evalRange. A colon start becomes 0 and is checked the same way.
			if (startPoint >= this.getMaxSize() || startPoint < 0) {
				throw new EvalException(startToken, EvalException.errorArgumentOutOfRange);
			}
		}

		public void setIncrement(Evaluator env) throws EvalException {
			if ((increToken == null) || (increToken.nodeType() == SAJOperator.Colon_Operator_Pre)) {
				increment = 1;
			} else {
				env.eval(increToken);
				if (false == increToken.isIntegerType()) {
					throw new EvalException(increToken, EvalException.errorNotInteger);
				}
				;
				long val = increToken.getLongVal();
				if (val <= 0 || val > 4000) {
					throw new EvalException(increToken, EvalException.errorArgumentOutOfRange);
				}
				increment = (int) val;
			}
		}

		public void setEnd(Evaluator env) throws EvalException {
			if (endToken == null) {
				// With no end token the range covers only the start, and a colon end runs to the
				// last valid index.
				endPoint = startPoint;
			} else if (endToken.nodeType() == SAJOperator.Colon_Operator_Pre) {
				endPoint = this.getMaxSize() - 1;
			} else {
				env.eval(endToken);
				if (false == endToken.isIntegerType()) {
					throw new EvalException(endToken, EvalException.errorNotInteger);
				}
				;
				long val = endToken.getLongVal();
				if (val < 0 || val > 4000 || val >= this.getMaxSize()) {
					throw new EvalException(endToken, EvalException.errorArgumentOutOfRange);
				}
				endPoint = (int) val;
			}
		}
	} // end of class SingleIndexRange
	} // end of class IndexRange
