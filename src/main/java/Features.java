/**
 * Optional sprite features: the per-transform image cache is off to save memory.
 */
interface Features
{
	boolean cacheTransformedImages = false;
}
