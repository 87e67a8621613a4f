package game;

public interface Tables {




   /**
    * The values are 6 and 11.
    */
   static final int[] sizes ={
			6,
			11
		};








	/**
	 * The values are 1 and 3.
	 */
	static final int[] steps =
	{
	1, 3
	};
}
