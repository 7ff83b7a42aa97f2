package com.velvabex.gametools;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static int banner = 2131165263;
    public static int btn_enter_game = 2131165269;
    public static int line_button = 2131165518;
    public static int line_v = 2131165519;
    public static int ic_popup_close = 2131165309;
    public static int btn_back = 2131165264;
    public static int ic_scan = 2131165310;
    public static int stroke_button = 2131165710;
    public static int pay_round_background = 2131165682;
    public static int btn_phone_code = 2131165270;
    public static int btn_phone_number = 2131165271;
    public static int round_background = 2131165683;
    public static int ic_login_wechat = 2131165308;
    public static int round_button = 2131165684;
    public static int btn_scan_login = 2131165276;
    public static int ic_wechat_pay = 2131165312;
    public static int ic_alipay = 2131165303;
    public static int ic_login_phone_code = 2131165305;
    public static int ic_wechat = 2131165311;
    public static int ic_login_scan = 2131165307;
    public static int ic_gap_line = 2131165304;
    public static int spacer_middle = 2131165709;
    public static int btn_wechat_login = 2131165277;
    public static int ic_login_phone_number = 2131165306;

    private drawable() {
    }
  }

  public static final class id {
    public static int btn_wechat = 2131230798;
    public static int idcard_input = 2131230834;
    public static int btn_enter_game = 2131230794;
    public static int name_input = 2131231619;
    public static int price = 2131231633;
    public static int phone_code_inpput = 2131231631;
    public static int phone_number_input = 2131231632;
    public static int login_checkbox = 2131231436;
    public static int btn_get_code = 2131230795;
    public static int content = 2131230810;
    public static int description = 2131230818;
    public static int tip = 2131231765;
    public static int btn_bottom_wechat = 2131230792;
    public static int title = 2131231766;
    public static int btn_phone_number = 2131230796;
    public static int btn_bottom_phone_number = 2131230790;
    public static int button_wechat_pay = 2131230802;
    public static int btn_bottom_phone_code = 2131230789;
    public static int btn_summit = 2131230797;
    public static int agree = 2131230779;
    public static int disagree = 2131230821;
    public static int button_alipay = 2131230800;
    public static int btn_bottom_scan_qrcode = 2131230791;
    public static int btn_back_main_methods = 2131230788;
    public static int button_close = 2131230801;
    public static int phone_code = 2131231630;
    public static int btn_close = 2131230793;
    public static int login_bottom_text = 2131231435;
    public static int main_method = 2131231437;

    private id() {
    }
  }

  public static final class string {
    public static int young_agreement = 2131624123;

    private string() {
    }
  }

  public static final class style {
    public static int custom_dialog = 2131689850;

    private style() {
    }
  }

  public static final class layout {
    public static int dialog_loading = 2131427359;
    public static int dialog_cadpa = 2131427358;
    public static int dialog_paymethod = 2131427361;
    public static int dialog_show_modal = 2131427363;
    public static int dialog_anti_addiction = 2131427357;
    public static int dialog_privacy = 2131427362;
    public static int dialog_login_method_list = 2131427360;

    private layout() {
    }
  }
}
