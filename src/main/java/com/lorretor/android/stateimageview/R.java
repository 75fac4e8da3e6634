package com.lorretor.android.stateimageview;

public final class R {

	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int progressBarByTag = 2130903364;
		public static final int sampleSize = 2130903390;
	}

	public static final class layout {
		private layout() {
		}

		public static final int urlimageview = 2131427450;
	}

	public static final class id {
		private id() {
		}

		public static final int imageView = 2131230988;
		public static final int progressBar = 2131231160;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] URLImageView = { 2130903364, 2130903390 };
		/**
		 * <p>This symbol is the offset where the {@link com.lorretor.android.stateimageview.R.attr#progressBarByTag}
		 * attribute's value can be found in the {@link #URLImageView} array.
		 * @attr name com.lorretor.android.stateimageview.progressBarByTag */
		public static final int URLImageView_progressBarByTag = 0;

		/**
		 * <p>This symbol is the offset where the {@link com.lorretor.android.stateimageview.R.attr#sampleSize}
		 * attribute's value can be found in the {@link #URLImageView} array.
		 * @attr name com.lorretor.android.stateimageview.sampleSize */
		public static final int URLImageView_sampleSize = 1;

	}
}
