/*
 * Keeps an EditText formatted as groups of four characters, with tabs at positions 4, 9, 14 and
 * 19, and restores the cursor after each change. onTextChanged strips old tabs, reinserts them and
 * calls setText; the callback that setText triggers is skipped through isSelf. oldLenght starts at
 * -1, so the first change always takes the insertion path, and afterwards it decides between the
 * deletion and insertion branches.
 */
package cn.selrilor.common.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**文本监听器*/
public class HucnTextWatcher implements TextWatcher {
	private EditText ed;
	/**
	 * When set, the next insertion puts the cursor after the inserted text instead of near start,
	 * and the flag then clears itself.
	 */
	private boolean isRun = false;
	private int oldLenght=-1;

	public HucnTextWatcher(EditText ed) {
		this.ed = ed;
	}
	
	public void setRun(boolean isRun){
		this.isRun=isRun;
	}
	@Override
	public void afterTextChanged(Editable s) {

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	private boolean isSelf=false;;
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		if(isSelf){
			isSelf=false;
			return;
		}
		
		
		//删除逻辑 如果是全部删除采用这个逻辑
		if(oldLenght>=s.length()&&(start!=0||before<=0||count==0)){
			//处理删除
			if(start==4||start==9||start==14||start==19){
				StringBuffer buf = new StringBuffer(s);
				buf.deleteCharAt(start-1);
				s=buf;
			}
			StringBuffer buf = new StringBuffer(s.toString().replace("\t",""));
	         // A tab goes in only when a character follows it, because the loop runs while i is
	         // below the growing length: "12345" becomes "1234\t5", and "1234" stays as it is.
	         for(int i = 1; i<buf.length();i++){
	        	 switch (i) {
				case 4:
					buf.insert(4, "\t");
					break;
				case 9:
					buf.insert(9, "\t");
					break;
				case 14:
					buf.insert(14, "\t");
					break;
				case 19:
					buf.insert(19, "\t");
					break;
				default:
					break;
				}
	         }
	         isSelf =true;
	        ed.setText(buf.toString());
	        oldLenght=buf.toString().length();
	        int select = start >oldLenght ?oldLenght: start;
	        // A cursor just after a separator is moved to just before it.
	        if(select==5||select==10||select==15||select==20){
	        	select--;
	        }
	        ed.setSelection(select);
		}else{
			int index=start;
			StringBuffer buf = new StringBuffer(s.toString().replace("\t",""));
	         for(int i = 1; i<buf.length();i++){
	        	 switch (i) {
				case 4:
					buf.insert(4, "\t");
					break;
				case 9:
					buf.insert(9, "\t");
					break;
				case 14:
					buf.insert(14, "\t");
					break;
				case 19:
					buf.insert(19, "\t");
					break;
				default:
					break;
				}
	         }
	         if(start==4||start==9||start==14||start==19){
	        	 index++;
	         }
	         isSelf =true;
	        ed.setText(buf.toString());
	        int select=buf.toString().length()<=index?buf.toString().length():index+1;
	        if(isRun){
	        	if(start+count<s.length()){
	        		int temp=0;
	        		if(start==4||start==9||start==14||start==19){
	        			temp++;
	        		}
	        		if(before>0){
	        			select=start+count;
	        		}else{
	        			select=start+count+1+temp;
	        		}
	        	}else{
	        		select=buf.toString().length();
	        	}
	        	isRun=!isRun;
	        }
	        // Cursor positions are capped at 23 even when the text is longer.
	        ed.setSelection(select>23?23:select);
	        oldLenght=buf.toString().length();
		}
         
	}
    


}
