/*
 * Checks that the first argument's text is either a whole number parseable as a long (type 1) or
 * made only of digit characters (type 2); the second argument is ignored, and a null input or any
 * other type code yields false.
 */
package com.elmetia.validation;

/**
 * 合法性规则：数据类型（1 整数，2 纯数字）
 */
public class DataTypeRule implements Validatable.ValidationRule{
	private int dataType;
	
	public DataTypeRule(int dataType){
		this.dataType = dataType;
	}
	
	@Override
	public boolean check(Object input1, Object input2) {
		
		if(input1 != null){
			boolean result = false;
			switch (this.dataType) {
			case 1:{
				try{
					Long.parseLong(input1.toString());
					result = true;
				}catch (Exception e) {
				}
				
				break;
			}
			// An empty string passes here, because the loop never runs and result stays true.
			case 2:{
				String text = input1.toString();

				result = true;
				for(int i = 0,len = text.length();i < len;i++){
					char c = text.charAt(i);
					result = Character.isDigit(c);
					
					if(!result){
						break;
					}
				}
				
				break;
			}
			}
			
			return result;
		}
		
		return false;
	}

}
