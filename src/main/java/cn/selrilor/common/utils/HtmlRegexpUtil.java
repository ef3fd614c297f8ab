/*
 * Finds HTML img tags and other tags with regular expressions and rewrites them into caller-chosen
 * markers around an attribute value. PATTERN serves the img methods, while replaceHtmlTag compiles
 * its own patterns from its arguments.
 */
package cn.selrilor.common.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**Html正则解析工具类*/
public class HtmlRegexpUtil {
	/**
	 * Group 1 is the src value, which must be in double quotes; group 2 is whatever attributes
	 * follow it inside the tag.
	 */
	public static final String REGEX = "<img\\s+(?:[^>]*)src\\s*=\\\"(.*?)\\\"\\s*([^>]*)>";
	public static final Pattern PATTERN = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE
			| Pattern.MULTILINE);
	
	/** 
     * 基本功能：替换标记以正常显示<br> 
     *  
     * @param input 
     * @return String 
     */  
    public static String replaceImgTag(String input,String startTag,String endTag) {  
        if(!TextUtils.isEmpty(input)){  
            Matcher m_imgUrl = PATTERN.matcher(input);  
            String group = null;  
            
            while (m_imgUrl.find()) {  
            	group = m_imgUrl.group(0);  
                // String.replace swaps every identical tag at once while the matcher keeps
                // scanning the unchanged original; for example, <img class="a" src="x.png"> with
                // "[" and "]" becomes [x.png].
                input = input.replace(group, startTag+m_imgUrl.group(1)+endTag);  
                
            }  
        }  
        return input;  
    }
    
    /**
     * 获取HTML中的图片标签内容
     * @param html
     * @param index 0:整个标签 1:图片地址 2:其余属性
     * @return
     */
    public static List<String> getImages(String html,int index) {
        List<String> list = new ArrayList<String>();
    	
        Matcher m_IMG_URL = PATTERN.matcher(html);  
        String group = null;  
         
        while (m_IMG_URL.find()) {  
        	// An index above 2 throws IndexOutOfBoundsException, and html must not be null.
        	group = m_IMG_URL.group(index);  
        	list.add(group);
        }  
         return list;
    } 
    /**
     * 利用正则表达式解析html生成android可识别的文字标签
     * @param str
     * @param beforeTag
     * @param tagAttrib
     * @param startTag
     * @param endTag
     * @return
     */

    public static String replaceHtmlTag(String str, String beforeTag, String tagAttrib,String startTag,String endTag) 
 	{
         // beforeTag and tagAttrib are inserted unescaped, so they act as regex fragments; only
         // opening tags with at least one attribute match, and closing tags are left as they are.
         String regxpForTag = "<\\s*"+beforeTag+"\\s+([^>]*)\\s*>";
         String regxpForTagAttrib = tagAttrib+"=\"([^\"]+)\"";
         Pattern patternForTag = Pattern.compile (regxpForTag);
         Pattern patternForAttrib = Pattern.compile (regxpForTagAttrib);
         Matcher matcherForTag = patternForTag.matcher(str);
         StringBuffer sb = new StringBuffer();
         boolean result = matcherForTag.find();
         while(result) 
         {
             StringBuffer sbreplace = new StringBuffer();
             Matcher matcherForAttrib = patternForAttrib.matcher(matcherForTag.group(1));
             if(matcherForAttrib.find())
             { 
                 sbreplace.append(startTag+matcherForAttrib.group(1)+endTag);
             }
             // A tag lacking the attribute is replaced by nothing, and quoteReplacement keeps $
             // and \ in values literal. Example: "font" and "color" turn <font color="red"> into
             // startTag+"red"+endTag.
             matcherForTag.appendReplacement(sb, Matcher.quoteReplacement(sbreplace.toString()));
             result = matcherForTag.find();
         }
         matcherForTag.appendTail(sb);
         return sb.toString();
     }
	
  
}
