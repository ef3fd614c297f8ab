/*
 * Holds the user-facing Chinese text constants, grouped into nested holder classes by screen area,
 * plus a few option arrays, and fills "{n}" placeholders in any of them through Lang. Callers such
 * as ErrorHandler pass a template and arguments to Lang and get back the finished message.
 */
package cn.selrilor.common.lan;

public class HucnString {
    /**
     * The private constructor keeps other classes from creating instances; everything here is
     * static.
     */
    private HucnString() {}

    /**
     * Entries containing "{0}" or "{1}" need Lang to fill them; the others are complete strings.
     */
    static public class Tip {
        public final static String $确认退出$ = "确认退出";
        public final static String $切换帐号$ = "切换帐号";
        public final static String $立即打开$ = "立即打开";
        public final static String $下载更新$ = "下载更新";
        public final static String $初始化失败$ = "初始化失败";
        public final static String $删除对话$ = "确认删除与{0}的对话？";
        public final static String $确认删除对话$ = "确认删除与 {0} 对话？";
        public final static String $再按一次退出程序$ = "再按一次退出程序";
        public final static String $登录失败$ = "登录失败，返回用户信息错误！";
        public final static String $注册失败$ = "注册失败，返回用户信息错误！";
        public final static String $帐号已存在$ = "该帐号已存在,推荐帐号：{0}";
        public final static String $帐号不能为纯数字$ = "帐号不能为纯数字";
        public final static String $注册成功$ = "恭喜您注册成功";
        public final static String $登录成功$ = "{0},欢迎您回来！";
        public final static String $获取充值参数错误$ = "获取充值参数错误";
        public final static String $仅支持充值金额$ = "仅支持{0}{1}以上金额";
        public final static String $仅支持以下充值金额$ = "仅支持{0}{1}以下金额";
        public final static String $正在加载$ = "正在加载...{0}%";
        public final static String $新消息$ = "你有{0}条新消息！";
        public final static String $存储空间不足$ = "存储空间不足！";

        public final static String $下发短信$ = "系统已向{0}下发短信，请在输入框中填写短信验证码";
        public final static String $验证码已下发至您手机$ = "验证码已下发至您手机";
        public final static String $手机绑定成功$ = "手机绑定成功";
        public final static String $请输入短信验证码$ = "请输入短信验证码";
        public final static String $重新获取验证码$ = "{0}秒重新获取";
        public final static String $获取验证码$ = "获取验证码";
        public final static String $剩$ = "剩 {0}%";

        public final static String $卡号$ = "卡号：";
        public final static String $正在连接客服$ = "正在连接客服，请稍后...";
        public final static String $当前客服坐席繁忙$ = "当前客服坐席繁忙，请留言。";
        public final static String $已加载全部历史记录$ = "已加载全部历史记录";
        public final static String $正在下载$ = "正在下载：({0})";
        public final static String $已下载$ = "已下载：({0})";
        public final static String $下载中$ = "正在下载...";
        public final static String $任务完成点击安装$ = "任务完成，点击安装";
    }

    static public class Common {
        public final static String $取消$ = "取消";
        public final static String $确认$ = "确认";
        public final static String $确定$ = "确定";
        public final static String $重试$ = "重试";
        public final static String $提示$ = "提示";
        public final static String $提交$ = "提交";
        public final static String $暂停$ = "暂停";
        public final static String $安装$ = "安装";
        public final static String $下一步$ = "下一步";
    }

    /**
     * ErrorHandler writes the same literals inline rather than referring to these fields, so
     * editing a value here does not change its messages.
     */
    public static class NET {
        public final static String $服务器无响应$ = "服务器无响应";
        public final static String $暂无法访问$ = "暂无法访问，请重试";
        public final static String $网络错误$ = "错误代码{0}，异常信息{1}";
        public final static String $网络数据异常$ = "网络数据异常，请重试";
        public final static String $网络连接超时$ = "网络连接超时，请稍后再试";
        public final static String $数据获取失败$ = "数据获取失败，请检查网络设置";
        public final static String $无法连接到网络请检查网络配置$ = "无法连接到网络请检查网络配置";
    }


    static public class SDK {
        public final static String $客服$ = "客服";
        public final static String $区服$ = "区服：";
        public final static String $兑换$ = "兑换：";
        public final static String $礼包列表$ = "礼包列表";
        public final static String $乐非凡论坛$= "星云论坛";
    }

    /**
     * These arrays are public, static and not final, so any caller can replace them or edit their
     * entries, and every later reader sees the change.
     */
    public static String Questions[] = {"我的偶像是谁？", "我喜欢的颜色？", "我的真实姓名？", "我的职业是什么？", "我的爱人叫什么？", "我的Email地址是？", "我的手机号码是多少？", "对您影响最大的人名字是？", "您最熟悉的童年好友名字是？"};
    public static String MoneyArrays[] = {"10元", "20元", "30元", "50元", "100元", "200元", "300元", "500元"};
    public static String DotArrays[] = {"50點","150點", "300點", "350點", "400點" ,"450點", "500點", "1000點" , "1150點", "2000點", "3000點", "5000點"};

    public static class BBS {
        public final static String $乐非凡$ = "星云";
        public final static String $充值$ = "充值";
        public final static String $消息$ = "消息";
        public final static String $个人中心$ = "个人中心";
    }

    /**
     * Replaces each "{i}" with str[i], for i counting up from 0; String.replace swaps every
     * occurrence, so a repeated placeholder is filled everywhere. A null argument leaves its
     * placeholder untouched, placeholders with no matching argument stay as they are, and a null
     * template yields an empty string. Because the passes run in index order, text inserted for
     * {0} that itself contains "{1}" is replaced on the next pass. Example: Lang("仅支持{0}{1}以上金额",
     * "10", "元") returns "仅支持10元以上金额".
     */
    public static String Lang(String lang,String... str) {

        if(lang != null) {
            for(int i = 0; i < str.length; i++) {
                if(str[i] != null) {
                    lang = lang.replace("{" + i + "}", str[i]);
                }
            }
        } else {
            lang = "";
        }

        return lang;
    }
}
