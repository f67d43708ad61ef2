/*
 * Holds one shopping cart entry: display strings, its chosen option values, and a quantity that
 * starts at 1 and changes only through setItemQuantity. Two entries are equal when all five
 * strings match and both hold the same options by title and price in any order; quantity is
 * ignored.
 */
package com.valvazo.Autowash.utilities;

import java.util.ArrayList;

public class ShoppingCartItem {

	private String imageUrl;
	private String title;
	private String description;
	private String price;
	private String comments;
	private ArrayList<ShoppingCartItemOptionValue> optionValues;
	private int itemQuantity;
	
	public ShoppingCartItem(String imageUrl, String title, String description, String price, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues) {
		
		this.imageUrl = imageUrl;
		this.title = title;
		this.description = description;
		this.price = price;
		this.comments = comments;
		this.optionValues = optionValues;
		this.itemQuantity = 1;
		
	}
	
	public String getImageUrl() { return imageUrl; }
	
	public String getTitle() { return title; }
	
	public String getDescription() { return description; }
	
	public String getPrice() { return price; }
	
	public String getComments() { return comments; }
	
	public ArrayList<ShoppingCartItemOptionValue> getOptionValues() { return optionValues; }
	
	public int getItemQuantity() { return itemQuantity; }
	
	public void setItemQuantity(int itemQuantity) { this.itemQuantity = itemQuantity; }
	
	/**
	 * All five strings and the option list of this object must be non-null, since each is
	 * dereferenced; quantity takes no part in the result.
	 */
	@Override
	public boolean equals(Object object) {
		
		boolean boolEquals = false;
		
		// Check Skeleton Properties of Object
		if ((null != object) && (object instanceof ShoppingCartItem)) {
			
			ShoppingCartItem cartItem = (ShoppingCartItem) object;
			
			// Check Add Shopping Cart Item Details
			boolEquals = ((imageUrl.equals(cartItem.getImageUrl())) &&
            			  (title.equals(cartItem.getTitle())) &&
            			  (description.equals(cartItem.getDescription())) &&
            			  (price.equals(cartItem.getPrice())) &&
            			  (comments.equals(cartItem.getComments())));
			
			// Each option of either item must find an option with the same title and price in the
			// other item's list, and both lists must hold the same number of options.
			for (ShoppingCartItemOptionValue itemOptionValue : optionValues) {
				
				boolean boolEqualValues = false;

				for (ShoppingCartItemOptionValue recordShoppingCartItemOption : cartItem.getOptionValues()) {
					
					if ((itemOptionValue.getTitle().equals(recordShoppingCartItemOption.getTitle())) &&
						(itemOptionValue.getPrice().equals(recordShoppingCartItemOption.getPrice()))) {

						boolEqualValues = true;
						break;
						
					}
					
				}
				
				// One unmatched option clears the result for good, since &= never sets it back to
				// true.
				boolEquals &= boolEqualValues;
				
			}// End For (Option Values)
			
			boolEquals &= (optionValues.size() == cartItem.getOptionValues().size());
			
			// The reverse pass catches duplicates. With options [A, A] here and [A, B] there, the
			// forward pass finds A both times and both sizes are 2, but B has no match here, so
			// the result is false.
			for (ShoppingCartItemOptionValue recordShoppingCartItemOption : cartItem.getOptionValues()) {
				
				boolean boolEqualValues = false;
				
				for (ShoppingCartItemOptionValue itemOptionValue : optionValues) {
					
					if ((itemOptionValue.getTitle().equals(recordShoppingCartItemOption.getTitle())) &&
						(itemOptionValue.getPrice().equals(recordShoppingCartItemOption.getPrice()))) {
						
						boolEqualValues = true;
						break;
						
					}
					
				}
				
				boolEquals &= boolEqualValues;
				
			}// End For (Other Option Values)
			
		}// End If (Add Shopping Cart Item Details)
		
		return boolEquals;
		
	}
	
	/**
	 * Summing the string hashes with only the option count gives equal entries equal hashes
	 * whatever order their options are in. Entries that differ only in option contents may
	 * collide, and equals then tells them apart.
	 */
	@Override
	public int hashCode() {
		
		int intHashCode = imageUrl.hashCode() + title.hashCode() + description.hashCode() + price.hashCode() + comments.hashCode() + String.valueOf(optionValues.size()).hashCode();
		return intHashCode;
		
	}
	
}// End Class (ShoppingCartItem)
