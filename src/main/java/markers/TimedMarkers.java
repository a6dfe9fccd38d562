package markers;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Classe para controlar marcadores de tempo.
 *
 */
public final class TimedMarkers 
{
    /**
     * Only grows, so removed indexes are never reused.
     */
    private int nextIndex;
    
    private List<Marker> markers;
    
    /**
     * Contrutor
     */
    public TimedMarkers()
    {
        this.markers = new LinkedList<>();
        
        this.markers.clear();
        
        this.nextIndex = 0;
        
        // Marker 0 times from construction and can never be removed.
        this.markers.add( new Marker( this, this.nextIndex++ ) );
    }

    /**
     * Adiciona um marcador. Chame o metodo 'elapsedSeconds' com o marcador retornado
     * para obter o tempo decorrido desde sua chamada.
     * 
     * @return Retorna o id do marcador.
     */
    public int addMarker()
    {
        this.markers.add( new Marker( this, this.nextIndex++ ) );
        
        // Index of the marker just added, since the counter was already advanced.
        return this.nextIndex - 1;
    }
    
    /**
     * Remove um marcador.
     * 
     * @param Index O indice informado no dado retornado pela chamada ao metodo 'addMarker'.
     */
    public void removeMarker( int Index )
    {
        if( Index == 0 )
            throw new IllegalArgumentException("The original marker (index 0) cannot be removed!");
        
        Marker m = this.findMarker( Index );
        
        if( m == null )
            throw new IllegalArgumentException( "Marker not found!" );
        
        // findMarker just returned this element, so removal is expected to succeed.
        if( !this.markers.remove( m ) )
            throw new IllegalStateException( "Marker not removed from the list." );
    }
    
    private Marker findMarker( int Index )
    {
        for( Marker m : this.markers )
            if( m.index == Index )
                return m;
        
        return null;
    }
    
    /**
     * Recupera o tempo decorrido em segundos desde a chamada ao metodo que retornou o dado marcador.
     * 
     * @param Index O indice informado no ato da chamada ao metodo que retornou o dado marcador.
     * @return Retorna o tempo em segundos decorrido desde quando o metodo que retornou o marcador foi chamado.
     */
    public double elapsedSeconds( int Index )
    {
        Calendar now = Calendar.getInstance();
        
        // A removed or never-issued index has no marker, and this dereference then throws
        // NullPointerException.
        Calendar marker = this.findMarker( Index ).time;
        
        long seconds = (now.getTimeInMillis() - marker.getTimeInMillis());
        
        // The difference is in milliseconds; 1500 becomes 1.5 seconds.
        return seconds / 1000.0;
    }
}
