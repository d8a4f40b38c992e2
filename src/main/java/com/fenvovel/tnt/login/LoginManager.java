/*
 * Singleton that keeps login state across runs in three Persistence slots, which init must bind to
 * keys before any load or save. The saved LoginInfo is cached after its first load, and
 * initLoginInfo copies it into Proxy. It also stores a panic number and the previous login's phone
 * number, and checks phone and PIN formats for LoginActivity.
 */
package com.fenvovel.tnt.login;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Util;

public class LoginManager
{
	private static LoginManager instance = new LoginManager();

	private LoginInfo loginInfo = null;
	private Persistence loginInfoPersistence;
	private Persistence panicNumberPersistence;
	private Persistence preLoginPtnPersistence;

	public static LoginManager getInstance()
	{
		return instance;
	}

	private LoginManager()
	{
		loginInfoPersistence = new Persistence();
		panicNumberPersistence = new Persistence();
		preLoginPtnPersistence = new Persistence();
	}

	public void init(IDataManager dataManager, String loginInfoKey, String panicNumberKey, String preLoginPtnKey)
	{
		loginInfoPersistence.init(dataManager, loginInfoKey);
		panicNumberPersistence.init(dataManager, panicNumberKey);
		preLoginPtnPersistence.init(dataManager, preLoginPtnKey);
	}

	/**
	 * Loaded once and then served from the cache; resetLoginInfo removes only the stored copy, not
	 * this cached object.
	 */
	public LoginInfo loadLoginInfo()
	{
		if (loginInfo == null) {
			TxNode txNode = loginInfoPersistence.load();
			loginInfo = LoginInfo.fromTxNode(txNode);
		}
		return loginInfo;
	}

	public void resetLoginInfo()
	{
		loginInfoPersistence.remove();
	}

	/**
	 * A null argument is ignored, leaving both the cache and the stored copy unchanged.
	 */
	public void saveLoginInfo(LoginInfo loginInfo)
	{
		if (loginInfo != null) {
			this.loginInfo = loginInfo;
			loginInfoPersistence.save(this.loginInfo.toTxNode());
		}
	}

	public String loadPanicNumber()
	{
		String panicNumber = null;
		TxNode txNode = panicNumberPersistence.load();
		if (txNode != null && txNode.msgsSize() > 0) {
			panicNumber = txNode.msgAt(0);
		}
		return panicNumber;
	}

	public void savePanicNumber(String panicNumber)
	{
		TxNode txNode = new TxNode();
		txNode.addMsg(panicNumber);
		panicNumberPersistence.save(txNode);
	}

	/**
	 * Returns the first stored message, or null when the slot holds no messages.
	 */
	protected String loadPrevLoginPtn()
	{
		String prevPtn = null;
		TxNode txNode = preLoginPtnPersistence.load();
		if (txNode.msgsSize() > 0) {
			prevPtn = txNode.msgAt(0);
		}
		return prevPtn;
	}

	public void savePrevLoginPtn(String ptn)
	{
		TxNode txNode = new TxNode();
		txNode.addMsg(ptn);
		preLoginPtnPersistence.save(txNode);
	}

	protected void clearPrevLoginPtn()
	{
		preLoginPtnPersistence.remove();
	}

	/**
	 * Logged in means Proxy holds a positive track id; LoginNetworkHandler.request sets it to -1
	 * before each attempt.
	 */
	public boolean isLogined()
	{
		return Proxy.getInstance().getTrackID() > 0;
	}

	/**
	 * Login is required when nothing is saved or when user properties make it mandatory.
	 */
	public boolean isNeedLogin()
	{
		return loadLoginInfo() == null || UserPropertiesManager.getInstance().isMandatoryLogin();
	}

	public void initLoginInfo()
	{
		LoginInfo loginInfo = getInstance().loadLoginInfo();
		if (loginInfo != null) {
			Proxy.getInstance().setVersion(DataManager.getServerLoadedResourcesVersion());
			Proxy.getInstance().setMin(loginInfo.min);
			Proxy.getInstance().setPin(loginInfo.pin);
			Proxy.getInstance().setTrackID(loginInfo.trackId);
		}
	}
	
	/**
	 * Accepts exactly four digits. trim affects only the length check, so "1234 " passes the
	 * length test but fails in the digit loop.
	 */
	public boolean isValidatePin(String pin){
		boolean ret = false;
		if(pin!=null && pin.trim().length()==4){
			for(int i=0;i<pin.length();i++){
				if(!Character.isDigit(pin.charAt(i))){
					return ret;
				}
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Same rule as the PIN check but with ten digits; for example "12345 6789" has length 10 and
	 * fails on the space.
	 */
	public boolean isValidatePtn(String ptn){
		boolean ret = false;
		if(ptn!=null && ptn.trim().length()==10){
			for(int i=0;i<ptn.length();i++){
				if(!Character.isDigit(ptn.charAt(i))){
					return ret;
				}
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Prefers the previous login's number and falls back to Util.getPhoneNumber() when none is
	 * stored.
	 */
	public String getPhoneNumber(){
		String ret = getInstance().loadPrevLoginPtn();
		if(ret==null){
			ret = Util.getPhoneNumber();
		}
		return ret;
	}
}
