package numbering;

/**
 * Classe para realizar numeração de imagens ou arquivos em sequência.
 *
 */
public final class PaddedCounter 
{
    private int next;
    private int max;
    private int width;
    
    /**
     * Construtor.
     * 
     * @param Start Não utilizado; a sequência sempre começa em 0.
     * @param Max Valor máximo permitido para a sequência.
     */
    public PaddedCounter( int Start, int Max )
    {
        if( Max < 0 )
            throw new IllegalArgumentException("max < start.");
        
        this.next = 0;
        this.max = Max;
        // Width is the digit count of the largest value, Max - 1. Max 100 gives log10(99) = 1.99,
        // so the width is 2.
        this.width = Max <= 1 ? 1 : (int)Math.log10(Max - 1) + 1;
    }
    
    /**
     * Método para recuperar o próximo número da sequência.
     * 
     * @return Retorna o número da sequência.
     */
    public String next()
    {
        // Issued values run from 0 to Max - 1; with Max 0, no value is ever issued.
        if( this.max <= this.next )
            throw new SecurityException("Maximum value reached.");
        
        StringBuilder builder = new StringBuilder( this.width );
        
        // Zero counts as one digit. With width 2, the value 7 gets one zero and becomes "07".
        int paddingSize = ( this.next == 0 ? this.width - 1 : this.width - (int)(Math.log10( this.next ) + 1) );
        
        for( int i = 0; i < paddingSize; i++ )
            builder.append('0');
        
        builder.append( this.next );
        
        this.next++;
        
        return builder.toString();
    }
    
}
