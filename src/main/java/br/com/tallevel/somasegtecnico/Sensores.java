package br.com.tallevel.somasegtecnico;

/**
 * One kind of sensor installed in a zone, as the sensor dialog of ZonasActivity shows it.
 */
public class Sensores {
    /**
     * Plain holder. Nothing is checked, so each field is null or 0 until set.
     */
    private int quantidade;
    private String descricao;
    private String local;
    private String tipo;

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
