/*
 * Subclass of SupportMapFragment that adds no members of its own.
 */
package teldenia.cliente.map;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment
{
}
