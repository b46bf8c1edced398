/*
 * Wraps a MathValue that holds an array of one to three dimensions, stored flat in row-major order
 * in its _arrayObj, and caches the sizes and the derived dimension. Each constructor either wraps
 * an existing array value or builds one with setUpAsArrayType. It then reads the sizes back from
 * the value and derives the dimension from which sizes are nonzero. The getElementAt overloads
 * check bounds and turn indices into flat offsets. resize builds a new buffer, copies the
 * overlapping block, zero-fills the rest, installs the buffer with setAsArrayType and only then
 * updates the cached sizes.
 */
package com.belsator.mccal.ep;

public class ArrayHelper {

	/**
	 * obtainNumber hands out this same reference, so a later resize is visible to anyone holding
	 * it.
	 */
	protected MathValue child;
	protected int size0;
	protected int size1;
	protected int size2;
	/**
	 * Set to 1, 2 or 3 by setUpDimension; it stays 0 only after the no-argument constructor, where
	 * lookups throw errorArrayIndex, numElements gives 0 and resize throws errorArrayAlloc.
	 */
	protected int dimension;
	
	
	public ArrayHelper() {
		child = null;
		dimension = 0;
		size0   = size1   = size2   = 0;
	}
	
	/**
	 * The sizes come from the value itself, so a one-element array is also rejected, by
	 * setUpDimension.
	 */
	public ArrayHelper(MathValue array) throws EvalException {
		if (array == null || !array.isArrayType()) {
			throw new EvalException( EvalException.errorNoSupportForThisArgument );
		}
		child = array;
		
		int sizes[] = array.getArrayIndexes();
		
		setUpSizeParameters(sizes);
	}
	
	/**
	 * The sizes are read back from child rather than taken from the argument, so the cached fields
	 * match whatever setUpAsArrayType actually built; MathException codes are rethrown as
	 * EvalException.
	 */
	public ArrayHelper(int sizes[]) throws EvalException {
		
		child = new MathValue();
		try {
			child.setUpAsArrayType(sizes);
		} catch (MathException e) {
			throw new EvalException( e.errorCode() );
		}

		sizes = child.getArrayIndexes();
		
		setUpSizeParameters(sizes);
	}
	
	/**
	 * The four-slot array matches the layout getSizes returns. The derived dimension must equal
	 * dimension_: for example (2, 5, 0, 0) derives 1 and throws.
	 */
	public ArrayHelper(int dimension_, int size0_, int size1_, int size2_) throws EvalException {
		
		child = new MathValue();
		int sizes[] = new int[4];
		sizes[0] = size0_;
		sizes[1] = size1_;
		sizes[2] = size2_;
		try {
			child.setUpAsArrayType(sizes);
		} catch (MathException e) {
			throw new EvalException( e.errorCode() );
		}
		
		sizes = child.getArrayIndexes();
		
		setUpSizeParameters(sizes);
		
		if (dimension_ != dimension) {
			throw new EvalException( EvalException.errorNoSupportForThisArgument );
		}
	}
	
	/**
	 * Only the first three slots are read, so sizes needs at least three entries.
	 */
	private void setUpSizeParameters(int sizes[]) throws EvalException {
		size0 = sizes[0];
		size1 = sizes[1];
		size2 = sizes[2];
		
		setUpDimension();
	}
	
	/**
	 * Examples: (4,0,0) gives 1, (4,3,0) gives 2, (4,3,2) gives 3, and (1,0,0) or (0,0,0) throws.
	 */
	private void setUpDimension() throws EvalException {
		if (size2 == 0) {
			if (size1 == 0) {
				if (size0 > 1) {
					dimension = 1;
				} else {
					throw new EvalException( EvalException.errorNoSupportForThisArgument );
				}
			} else {
				dimension = 2;
			}
		} else {
			dimension = 3;
		}
	}
	
	public int getDimension() {
		return dimension;
	}

	/**
	 * A fresh array is built on each call, so callers can change it without touching the cached
	 * sizes.
	 */
	public int[] getSizes() {
		int[] sizes = { size0, size1, size2, 0 };
		return sizes;
	}
	
	/**
	 * Indices above the dimension are ignored. For a 2x3x4 array, (1,2,3) maps to 1*12+2*4+3 = 23.
	 * Any index out of range, or a null slot, throws errorArrayIndex.
	 */
	public MathValue getElementAt(int size0_, int size1_, int size2_) throws EvalException {
		
		MathValue retval = null; 
		if (dimension == 1) {
			if (size0_ >= 0 && size0_ < size0) {
				retval = child._arrayObj[size0_]; 
			}
		} else if (dimension == 2) {
			if (size0_ >= 0 && size0_ < size0 
					&& size1_ >= 0 && size1_ < size1) {
				retval = child._arrayObj[size0_ * size1 + size1_];
			}
			
		} else if (dimension == 3) {
			if (size0_ >= 0 && size0_ < size0 
					&& size1_ >= 0 && size1_ < size1
					&& size2_ >= 0 && size2_ < size2) {
				retval = child._arrayObj[size0_ * size1 * size2 + size1_ * size2 + size2_];
			}
		}

		if (retval == null) {
			throw new EvalException( EvalException.errorArrayIndex );
		}
		return retval;
	}
	
	/**
	 * Only for two-dimensional arrays. For sizes 3x4, (2,1) maps to offset 2*4+1 = 9.
	 */
	public MathValue getElementAt(int size0_, int size1_) throws EvalException {
		
		if (dimension != 2) {
			throw new EvalException( EvalException.errorArrayIndex );
		}
		
		MathValue retval = null;
		if (size0_ >= 0 && size0_ < size0 
				&& size1_ >= 0 && size1_ < size1) {
			retval = child._arrayObj[size0_ * size1 + size1_];
		}

		if (retval == null) {
			throw new EvalException( EvalException.errorArrayIndex );
		}
		return retval;
	}
	
	public MathValue getElementAt(int size0_) throws EvalException {
		
		MathValue retval = null;
		if (dimension == 1) {
			if (size0_ >= 0 && size0_ < size0) {
				retval = child._arrayObj[size0_]; 
			}			
		} else if (dimension == 2) {
			// Splits the single index as l0 = index mod size0 and l1 = index / size0. For sizes
			// 3x2, index 4 gives l0=1 and l1=1, which is offset 3. A negative index makes l0 or l1
			// negative, and the bounds check then rejects it.
			int l0, l1;
			l0 = size0_ % size0;
			l1 = size0_ / size0;
			retval = getElementAt(l0, l1);
		} else {
			// Three-dimensional and unset helpers have no single-index form.
			throw new EvalException( EvalException.errorArrayIndex );
		}

		if (retval == null) {
			throw new EvalException( EvalException.errorArrayIndex );
		}
		return retval;
	}

	
	public int numElements() {
		
		return dimension == 1 ? size0 : dimension == 2 ? size0 * size1 :
			   dimension == 3 ? size0 * size1 * size2 : 0;
	}
	
	// New elements are filled with zero; at most 4000 elements are allowed.
	public void resize(int size0_, int size1_, int size2_) throws EvalException {
		int newsizes[] = new int[4];
		
		// The 1-D branch rejects a negative size0_ before the array allocation.
		if (dimension == 1) {
			if (size0_ < 0 || size0_ > 4000) {
				throw new EvalException( EvalException.errorArrayAlloc );
			}

			MathValue buffer[] = new MathValue[size0_];
			
			// len is the smaller of the old and new lengths. Elements below len are carried over
			// as the same objects; the remaining slots get new zero values.
			int len = size0;
			if (len > size0_) {
				len = size0_;
			}
			
			int i;
			for (i = 0; i < len; i ++) {
				buffer[i] = child._arrayObj[i];
			}
			if (len < size0_) {
				for (i = len; i < size0_; i ++) {
					buffer[i] = new MathValue();
					buffer[i].setRealAndLong( 0L );
				}
			}
			
			// Only slot 0 is set and the others stay 0, so the value stays one-dimensional.
			newsizes[0] = size0_;
			child.setAsArrayType(newsizes, buffer);
			size0 = size0_;
			
		} else if (dimension == 2) {
			// The product must lie in 1..4000, so a zero in either size is rejected here.
			int len = size1_ * size0_;
			if (len <= 0 || len > 4000) {
				throw new EvalException( EvalException.errorArrayAlloc );
			}
		    
			MathValue buffer[] = new MathValue[len];
			
			// s0len and s1len bound the block that exists in both shapes: 2x3 resized to 3x2
			// copies a 2x2 block.
			int s0len = size0;
			if (s0len > size0_) {
				s0len = size0_;
			}
			int s1len = size1;
			if (s1len > size1_) {
				s1len = size1_;
			}
			newsizes[0] = size0_;
			newsizes[1] = size1_;

			int i,j;
			
			for (i = 0; i < s0len; i ++) {
				for (j = 0; j < s1len; j ++) {
					// The source offset uses the old row stride size1 and the target uses the new
					// one, size1_. In 2x3 to 3x2, old (1,1) at offset 4 moves to offset 3.
					buffer[i * size1_ + j] = child._arrayObj[size1 * i + j];
				}
				for (j = s1len; j < size1_; j ++) {
					buffer[i * size1_ + j] = new MathValue();
					buffer[i * size1_ + j].setRealAndLong( 0L );
				}
			}
			// Rows past the old row count are zero-filled in full.
			for (i = s0len; i < size0_; i ++) {
				for (j = 0; j < size1_; j ++) {
					buffer[i * size1_ + j] = new MathValue();
					buffer[i * size1_ + j].setRealAndLong( 0L );
				}	
			}
			// The cached sizes change only after the copy, because the loops above rely on the old
			// strides.
			child.setAsArrayType(newsizes, buffer);
			size0 = size0_;
			size1 = size1_;
			
		} else if (dimension == 3) {
			int len = size2_ * size1_ * size0_;
			if (len <= 0 || len > 4000) {
				throw new EvalException( EvalException.errorArrayAlloc );
			}
			
			MathValue buffer[] = new MathValue[len];
			
			// Same overlap scheme as the 2-D branch, applied per axis.
			int s0len = size0;
			if (s0len > size0_) {
				s0len = size0_;
			}
			int s1len = size1;
			if (s1len > size1_) {
				s1len = size1_;
			}
			int s2len = size2;
			if (s2len > size2_) {
				s2len = size2_;
			}
			newsizes[0] = size0_;
			newsizes[1] = size1_;
			newsizes[2] = size2_;

			int i, j, k;
			
			for (i = 0; i < s0len; i ++) {
				for (j = 0; j < s1len; j ++) {
					for (k = 0; k < s2len; k ++) {
						// For 2x3x4 to 2x2x2, old (1,1,1) at offset 12+4+1 = 17 moves to offset
						// 4+2+1 = 7.
						buffer[i * size1_ * size2_ + j * size2_ + k] = child._arrayObj[size1 * i * size2 + size2 * j + k];
					}
					for (k = s2len; k < size2_; k ++) {
						buffer[i * size1_ * size2_ + j * size2_ + k] = new MathValue();
						buffer[i * size1_ * size2_ + j * size2_ + k].setRealAndLong( 0L );
					}
				}
				// Rows j past the old count within a kept plane are zero-filled.
				for (j = s1len; j < size1_; j ++) {
					for (k = 0; k < size2_; k ++) {
						buffer[i * size1_ * size2_ + j * size2_ + k] = new MathValue();
						buffer[i * size1_ * size2_ + j * size2_ + k].setRealAndLong( 0L );
					}
				}
			}
			
			// Planes past the old count are zero-filled in full.
			for (i = s0len; i < size0_; i ++) {
				for (j = 0; j < size1_; j ++) {
					for (k = 0; k < size2_; k ++) {
						buffer[i * size1_ * size2_ + j * size2_ + k] = new MathValue();
						buffer[i * size1_ * size2_ + j * size2_ + k].setRealAndLong( 0L );
					}	
				}
			}
			child.setAsArrayType(newsizes, buffer);
			size0 = size0_;
			size1 = size1_;
			size2 = size2_;
			
		} else {
			// Reached only when dimension is 0, after the no-argument constructor.
			throw new EvalException( EvalException.errorArrayAlloc );
		}		
	}
	
	public MathValue obtainNumber() {
		return child;
	}
	
}
