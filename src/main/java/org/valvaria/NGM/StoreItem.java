/*
 * Holds one store product parsed from the server; compareTo orders items ascending by
 * consumableAmount, so 10 comes before 50.
 */
package org.valvaria.NGM;

public class StoreItem implements  Comparable<StoreItem>{
	public String id;
	public String icon;
	public String price;
	public String description;
	public boolean consumable;
	public String consumableId;
	public int consumableAmount;

	@Override
	public int compareTo(StoreItem another) {
		return this.consumableAmount - another.consumableAmount;
	}
}
