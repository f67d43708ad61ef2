/*
 * Immutable record of four ids plus a title and a price, all strings. Equality and hashing use
 * only the four ids, so two records that differ only in title or price count as the same key in a
 * set or map.
 */
package com.valvazo.Autowash.utilities;

public class MenuItemOptionValue {
	
	private String categoryId;
	private String itemId;
	private String optionId;
	private String valueId;
	private String title;
	private String price;
	
	public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
		
		this.categoryId = categoryId;
		this.itemId = itemId;
		this.optionId = optionId;
		this.valueId = valueId;
		this.title = title;
		this.price = price;
		
	}
	
	public String getCategoryId() { return categoryId; }
	
	public String getItemId() { return itemId; }
	
	public String getOptionId() { return optionId; }
	
	public String getValueId() { return valueId; }
	
	public String getTitle() { return title; }
	
	public String getPrice() { return price; }
	
	/**
	 * All four ids of this object must be non-null, since each is dereferenced; a null id on the
	 * other object only makes the result false.
	 */
	@Override
	public boolean equals(Object object) {
		
		boolean boolEquals = false;

		if ((null != object) && (object instanceof MenuItemOptionValue)) {

			MenuItemOptionValue itemOptionValue = (MenuItemOptionValue) object;
			boolEquals = (categoryId.equals(itemOptionValue.getCategoryId())) &&
						 (itemId.equals(itemOptionValue.getItemId())) &&
						 (optionId.equals(itemOptionValue.getOptionId())) &&
						 (valueId.equals(itemOptionValue.getValueId()));

		}

		return boolEquals;
		
	}
	
	@Override
	public int hashCode() {
		
		int intHashCode = categoryId.hashCode() + itemId.hashCode() + optionId.hashCode() + valueId.hashCode();
		return intHashCode;
		
	}
	
}
