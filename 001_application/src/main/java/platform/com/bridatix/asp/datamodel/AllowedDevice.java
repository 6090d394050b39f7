/*
 * Device model whose string form, built with ToStringBuilder, shows only its local IP address.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AllowedDevice extends DeviceSLPF {

	public AllowedDevice(Context context) {
		super(context);
	}

	@Override
	public String toString() {
		return (new ToStringBuilder(this).append(getLocalIp())).toString();
	}
}
