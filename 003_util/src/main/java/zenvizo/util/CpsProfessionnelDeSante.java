package zenvizo.util;

/**
 * Health professional read from a CPS card: what the INSi assertion carries.
 */
@ClassVersion(date="17/12/2026", reason="First version")
public class CpsProfessionnelDeSante
{
	private String idNat;
	private String nom;
	private String prenom;

	/**
	 * @param idNat the national identifier (RPPS/ADELI)
	 */
	public CpsProfessionnelDeSante(String idNat, String nom, String prenom)
	{
		this.idNat = idNat;
		this.nom = nom;
		this.prenom = prenom;
	}

	public String getIdNat()
	{
		return idNat;
	}

	public String getNom()
	{
		return nom;
	}

	public String getPrenom()
	{
		return prenom;
	}
}
