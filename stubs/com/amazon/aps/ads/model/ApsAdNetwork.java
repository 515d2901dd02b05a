// Stand-in for the Amazon Publisher Services SDK's list of mediating networks, which can't be had
// here.
package com.amazon.aps.ads.model;

public enum ApsAdNetwork
{
	MAX
}
