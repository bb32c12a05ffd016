/*
 * A plain list of asset items in data file order, feeding the background grid.
 */
package config;

import java.util.ArrayList;

public class AssetList extends ArrayList<AssetItem>
{
}
