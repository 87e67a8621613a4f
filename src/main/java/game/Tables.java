package game;

public interface Tables {

   /**
    * The popup timer value at which each of the two popups starts its closing animation, so also
    * the shortest time a popup is shown.
    */
   static final int[] popupCloseTimes ={
			6,
			11
		};

	/**
	 * The closing animation of each of the two popups.
	 */
	static final int[] popupCloseAnimations =
	{
	1, 3
	};
}
