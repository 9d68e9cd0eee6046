/*
 * Cancel listener holding a D; on cancel it calls a() on that D's f when f is non-null.
 */
package com.unity3d.player.a;

import android.content.DialogInterface;

import com.unity3d.player.D;

public final class J implements DialogInterface.OnCancelListener
{
	public final D a;

	public J(D d)
	{
		a = d;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{

		if(a.f != null)
		{
			a.f.a();
		}
	}

}
