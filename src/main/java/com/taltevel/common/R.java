package com.taltevel.common;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837684;
		public static final int zoom_retry_selector = 2130837858;
		public static final int zoom_try_again_bt_bg01 = 2130837859;
		public static final int zoom_try_again_bt_bg02 = 2130837860;
	}
	public static final class layout {
		public static final int image_detail_view_item = 2130903114;
		public static final int image_last_tips = 2130903115;
	}
	public static final class id {
		public static final int gallerySubImage = 2131427620;
		public static final int pb_loading_layout = 2131427621;
		public static final int place_holder = 2131427622;
		public static final int pb_loading = 2131427623;
		public static final int zoom_img_retry_layout = 2131427624;
		public static final int zoom_img_retry = 2131427625;
		public static final int desc = 2131427626;
	}

	public static final class string {
		public static final int app_name = 2131034138;
		public static final int photo_loading = 2131034245;
		public static final int zoom_last_photo = 2131034379;
		public static final int zoom_loading = 2131034380;
		public static final int zoom_retry = 2131034381;
	}

	public static final class color {
		public static final int image_background = 2131361853;
		public static final int night_mask_page_color = 2131361861;
		public static final int text_666666 = 2131361899;
		public static final int zoom_last_photo_color = 2131361939;
	}

}
