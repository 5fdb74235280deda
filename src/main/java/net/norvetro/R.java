package net.norvetro;

public final class R {
	public static final class anim {
    	public static final int apricot_anim_appear = 2130968582;
		public static final int apricot_anim_disappear = 2130968583;
		public static final int apricot_anim_grow_from_bottom = 2130968584;
		public static final int apricot_anim_grow_from_left = 2130968585;
		public static final int apricot_anim_grow_from_right = 2130968586;
		public static final int apricot_anim_grow_from_top = 2130968587;
		public static final int apricot_anim_shrink_to_bottom = 2130968588;
		public static final int apricot_anim_shrink_to_left = 2130968589;
		public static final int apricot_anim_shrink_to_right = 2130968590;
		public static final int apricot_anim_shrink_to_top = 2130968591;

        
	}
	public static final class string {
		
		public static final int apricot_string_loading = 2131165200;
		public static final int apricot_string_close_content_description = 2131165198;
		public static final int apricot_string_error_loading_banner = 2131165199;
		public static final int apricot_string_banner_cancelled = 2131165197;

        
	}
	public static final class layout {
		

		public static final int apricot_view_close = 2130903070;
        
	}
	public static final class drawable {
		
		public static final int apricot_drawable_close = 2130837604;
        
	}
}
