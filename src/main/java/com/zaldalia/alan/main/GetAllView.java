/*
 * Holds the Context passed to its constructor in a package-visible field.
 */
package com.zaldalia.alan.main;

import android.content.Context;

public class GetAllView {
	Context context;
	
	public GetAllView(Context context){
		this.context=context;
	}
	
	public void setMainView(){
		
	}
}
