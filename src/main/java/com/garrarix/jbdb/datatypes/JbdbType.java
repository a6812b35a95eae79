/*
 * Column type descriptors: each concrete subclass maps itself to an integer code through
 * toJbdbType, from 1 for IntegerType to 8 for RawType, with interval days and seconds as 5 and 6.
 * Types without parameters are shared instances, while StringType and RawType carry a maximum
 * length. ArrayType wraps an element type with a depth and reports that element's code and maximum
 * length, so its code alone does not mark it as an array.
 */
package com.garrarix.jbdb.datatypes;

public abstract class JbdbType {

	/**
	 * Depth is stored as given; an array over StringType(20) with depth 3 reports code 7, maximum
	 * length 20 and depth 3.
	 */
	public static class ArrayType extends JbdbType {
		private final JbdbType _type;
		private final int _depth;

		public ArrayType(JbdbType type, int depth) {
			_type = type;
			_depth = depth;
		}

		public int toJbdbType() {
			return _type.toJbdbType();
		}

		public int getDepth() {
			return _depth;
		}
		
		public int getMaxLength() {
			return _type.getMaxLength();
		}
	}

	public static class IntegerType extends JbdbType {
		public static final JbdbType INSTANCE = new IntegerType();
		public int toJbdbType() {
			return 1;
		}
	}

	public static class TimestampType extends JbdbType {
		public static final JbdbType INSTANCE = new TimestampType();
		public int toJbdbType() {
			return 4;
		}
	}

	public static class DateType extends JbdbType {
		public static final JbdbType INSTANCE = new DateType();
		public int toJbdbType() {
			return 3;
		}
	}

	public static class RealType extends JbdbType {
		public static final JbdbType INSTANCE = new RealType();
		public int toJbdbType() {
			return 2;
		}
	}

	public static class IntervalType extends JbdbType {
		public static final JbdbType DAYS = new IntervalType(5);
		public static final JbdbType SECONDS = new IntervalType(6);
		public final int _nr;
		private IntervalType(int nr) {
			_nr = nr;
		}
		public int toJbdbType() {
			return _nr;
		}
	}

	public static class StringType extends JbdbType {
		private final int _maxLength;
		public StringType(int maxLength) {
			_maxLength = maxLength;
		}
		public int toJbdbType() {
			return 7;
		}
		public int getMaxLength() {
			return _maxLength;
		}
	}
	
	public static class RawType extends JbdbType {
		private final int _maxLength;
		public RawType(int maxLength) {
			_maxLength = maxLength;
		}
		public int toJbdbType() {
			return 8;
		}
		public int getMaxLength() {
			return _maxLength;
		}
	}

	public abstract int toJbdbType();
	
	/**
	 * Scalar types report depth 1 and, unless they store a length, maximum length 0.
	 */
	public int getDepth() {
		return 1;
	}

	public int getMaxLength() {
		return 0;
	}

}
