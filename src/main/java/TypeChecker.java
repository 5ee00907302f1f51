/**
 * Returns 0 when an object's exact class is Object, the marker's class, and -1 otherwise.
 */
public final class TypeChecker
{

	private Object[] markers = new Object[1];

	public TypeChecker()
	{
		markers[0] = new Object();
	}

	public final int indexOfType(Object obj)
	{
		for (int i = 0; i < 1; i++)
		{
			if (markers[0].getClass() == obj.getClass())
			{
				return 0;
			}
		}
		return -1;
	}
}
