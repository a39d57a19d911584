/*
 * Holds one zone's partition name, number, name and sensor list, together with a total sensor
 * count that is set on its own and never computed from the list. Getters return the stored objects
 * themselves, so a caller that adds to getSensores changes the zone.
 */
package br.com.tallevel.somasegtecnico;

import java.util.ArrayList;

/**
 * One zone of the OS's account as ZonasActivity lists it, with the account's sensors in it.
 */
public class Zona {
    private String nomeParticao;
    private String numero;
    private String nome;
    /**
     * Starts as an empty list, so a new zone yields no sensors rather than null.
     */
    private ArrayList<Sensores> sensores = new ArrayList<>();
    /**
     * Kept apart from sensores; it can differ from their number or from the sum of their
     * quantities.
     */
    private int qtdTotalSensores;

    public String getNomeParticao() {
        return nomeParticao;
    }

    public void setNomeParticao(String nomeParticao) {
        this.nomeParticao = nomeParticao;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public ArrayList<Sensores> getSensores() {
        return sensores;
    }

    public void setSensores(ArrayList<Sensores> sensores) {
        this.sensores = sensores;
    }

    public int getQtdTotalSensores() {
        return qtdTotalSensores;
    }

    public void setQtdTotalSensores(int qtdTotalSensores) {
        this.qtdTotalSensores = qtdTotalSensores;
    }
}
