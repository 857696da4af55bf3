package com.zennoro.su;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnCheckGrzh;
import com.zennoro.su.jsjavatoxml.ReturnMzdj;
import com.zennoro.su.jsjavatoxml.ReturnPatient;
import com.zennoro.su.jsjavatoxml.ReturnPatientRow;
import com.wat.core.dal.DxNormalDataManager;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

public class JsHnJsUtil {

	/**
	 * Maps a fee code to its invoice category; if no lookup row is found, the caller's fylb comes
	 * back unchanged. bxlx must not be null, lx is read only when bxlx is "0", and yblx only
	 * otherwise.
	 */
	private static String getfylb(String nhbm,String fylb,String lx,String yblx,String bxlx)
	{
		String rt=fylb;
		
		if(bxlx.equals("0"))
		{
			// Any code containing this prefix gets the fixed category without a database lookup.
			if(nhbm.indexOf("603350000000")>=0)
			{
				rt="其他医疗费";
				return rt;
			}
					
			// lx "0" matches on 项目编号, any other value on 计算机编码, in the same table.
			if(lx.equals("0"))
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 农合药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("发票项目");
				}
			}
			else
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 计算机编码,财务项目 FROM 农合药品表 WHERE 计算机编码=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("财务项目");
				}
			}

		}
		else
		{
			// yblx "1" selects the railway table; every other value falls back to the Fujian
			// table.
			if(yblx.equals("1"))
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,票据类型 FROM 铁路医保药品 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("票据类型");
				}
			}
			else
			{
				DxNormalDataManager ypzd=new DxNormalDataManager("SELECT 项目编号,发票项目 FROM 福建医保药品表 WHERE 项目编号=?");
				ypzd.declareParameter(Types.VARCHAR);
				ypzd.reload(new Object[]{nhbm});
				if(ypzd.getRowCount()>0)
				{
					rt=ypzd.getColumnValueAsString("发票项目");
				}
			}

		}
		return rt;
	}
	
	
	//农合个人帐户验证
	private static HashMap<String,Object> jsNhZhyz(String ylzh,String name, HashMap<String, Object> paramap)
	{
		Calendar cal=Calendar.getInstance();
		final HashMap<String,Object> maps=new HashMap<String,Object>();
		String errmsg="";
		try
		{
			// paramap values are joined with +"", so a missing key is sent as the text "null".
			String p_param=JavaToXmlUtil.checkGrzhXml(paramap.get("username")+"", ylzh, cal.get(Calendar.YEAR)+"", paramap.get("ddyljgbh")+"", name);
			final String licence = paramap.get("license")+"";
			final String unique = Utils.getThirdLogNo()+"";
			final String choscode = paramap.get("choscode")+"";
			System.out.println(p_param);
			String url = paramap.get("address")+"";
			String res=Utils.jswebReq(choscode, licence, unique, p_param);
			System.out.println(res);
			//判断请求是否成功
			if(res.equals("ok"))
			{
				paramap.put("scsj", System.currentTimeMillis());
				//如果成功 继续进行循环请求获取返回xml
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				// The first poll runs at once, then one second after each poll ends; the 31st
				// empty poll reports a timeout, so the wait is at least about 30 seconds.
				scheduler.scheduleWithFixedDelay(new Runnable() {
					private int num;
					public void run() {
						String rexml = Utils.jswebResult(choscode, licence, unique);
						num++;
						System.out.println(num);
						if(num>30)
						{
							maps.put("errcode", "1");
							maps.put("errmsg", "请求超时!");
							countDownLatch.countDown();
						}
						else if(rexml!=null&&!"".equals(rexml))
						{
							System.out.println(rexml);
							HashMap<String,Object> retmaps=JsHnJsUtil.checkGrzh(rexml, paramap);
							maps.put("errcode", retmaps.get("errcode"));
							maps.put("errmsg", retmaps.get("errmsg"));
							maps.put("fphm", retmaps.get("fphm"));
							maps.put("rkry", retmaps.get("rkry"));
							maps.put("yjsMap", retmaps.get("yjsMap"));
							maps.put("zje", retmaps.get("zje"));
							maps.put("ysje", retmaps.get("ysje"));
							maps.put("scsj", retmaps.get("scsj"));
							maps.put("kls", retmaps.get("kls"));
							maps.put("paramap", retmaps.get("paramap"));
							countDownLatch.countDown();
						}
					}
				}, 0L, 1L, TimeUnit.SECONDS);

				// The latch makes the writes the polling thread made to maps visible here before
				// maps is returned.
				countDownLatch.await();
				scheduler.shutdown();

			}
			else
			{
				maps.put("errcode", "1");
				maps.put("errmsg", "发送数据失败!");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return maps;
	}
	
	
	//农合查询个人帐户是否有效申请连接返回
	@SuppressWarnings("unused")
	private static HashMap<String,Object> checkGrzh(String fstr, HashMap<String, Object> paramap)
	{
		System.out.println("CheckGrzh");
		System.out.print("-----------验证个人帐户是否有效申请连接返回------------------------------");
		
		String brxm=(String)paramap.get("brxm");
		HashMap<String,Object> maps=new HashMap<String,Object>();

		try
		{
			ReturnCheckGrzh returnCheckGrzh = JavaToXmlUtil.returnCheckGrzhJava(fstr);
			String code = returnCheckGrzh.getCode();
			String msg = returnCheckGrzh.getMsg();
			if("1".equals(code))
			{
				ReturnPatient returnPatient = returnCheckGrzh.getPatient();
				List<ReturnPatientRow> listrow = returnPatient.getRow();
				if(listrow.size()>0)
				{
					String grzhye ="0";
					String iszhcx = paramap.get("iszhcx")+"";
					paramap.put("grzhye", grzhye);
					// iszhcx "1" means a check only: report success and skip registration.
					if("1".equals(iszhcx))
					{
						maps.put("errcode", "0");
						maps.put("errmsg", "操作成功");
						return maps;
					}
					else
					{
						System.out.println("bxlx:农合");
						paramap.put("bxlx","0");
						
						int num = 0;
						// Names are compared after trimming. If several rows match, the grbh of
						// the last one is kept.
						for (int i = 0; i < listrow.size(); i++)
						{
							String xming0 = listrow.get(i).getName();
							String grbh = listrow.get(i).getGrbh();

							
							String xm1 = "";
							String xm2 = "";
							
							if(xming0!=null)
								xm1=xming0.trim();
							if(brxm!=null)
							xm2=brxm.trim();
							if(xm1.equals(xm2))
							{
								paramap.put("grbh", grbh);
								num++;
							}
						}
						// At least one matching name moves on to outpatient registration, and its
						// result becomes this method's result.
						if(num>0)
						{
							//个人帐户有效  进入挂号
							
							maps = dojb(paramap);
						
							return maps;
						}
						else
						{
							maps.put("errcode", "1");
							maps.put("errmsg", "上传患者名称与农户中心登记的姓名名称不一致，请检查！");
							return maps;
						}
					}
				}
				else
				{
					return maps;
				}
			}
			else
			{
				//验证个人账号是否有效接口返回错误
				maps.put("errcode", "1");
				maps.put("errmsg", "接口错误：" + msg+"门诊挂号刷卡不成功");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return maps;
	}
	 
	@SuppressWarnings("unused")
	private static HashMap<String,Object> dojb(HashMap<String, Object> paramap)
	{
		String errmsg = "";
		DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
		System.out.println("==============开始挂号DOJB==============");
		String ylzh = (String)paramap.get("nhh");
		HashMap<String,Object> maps=new HashMap<String,Object>();
		if(ylzh==null||"".equals(ylzh.trim()))
		{
			maps.put("errcode", "1");
			maps.put("errmsg", "请输入医疗证号");
			return maps;
		}
		ylzh = ylzh.trim();
		String name =(String)paramap.get("brxm");
		if(name==null||"".equals(name.trim()))
		{
			maps.put("errcode", "1");
			maps.put("errmsg", "姓名不能为空。");
			return maps;
		}
		name = name.trim();
		
		String p_chkupd = "0";
		String p_type = "1";
		
		String ks="";
		String ksbm="";
		DxNormalDataManager keshitree = (DxNormalDataManager)paramap.get("keshitree");
		// The first grid row with a department code decides the department; its code is kept in
		// ksbm and its dictionary name in ks.
		for(int i=0;i<dbgrid1.getRowCount();i++)
		{
			ks = dbgrid1.getColumnValueAsString(i, "ks");
			if(ks.length()>0)
			{
				ksbm = ks;
				ks = keshitree.getDicValue(ks);
				break;
			}
		}
		
		if(ks.length()==0)
			ks="收费处";
		//门诊挂号登记流水号
		Calendar calendar=Calendar.getInstance();
		// Fields are joined without zero padding, e.g. 5 March 09:07:04 gives "3"+"5"+"9"+"7"+"4"
		// = "35974".
		String ghlsh=(calendar.get(Calendar.MONTH)+1)+""+calendar.get(Calendar.DAY_OF_MONTH)+calendar.get(Calendar.HOUR_OF_DAY)+calendar.get(Calendar.MINUTE)+calendar.get(Calendar.SECOND);
		paramap.put("yyghlsh", ghlsh);
		String jb=paramap.get("jb")+"";
		String jbmc=paramap.get("jbmc")+"";
		String jblx=paramap.get("jblx")+"";
		paramap.put("cardno", ylzh);
		paramap.put("jblx", jblx);
		paramap.put("jb", jb);
		paramap.put("jbmc", jbmc);
		String ghfy = "0";
		String tempjb = jb;
		// tempjb is cleared for these two jb values.
		if("ZYZD".equals(jb)||"XYZD".equals(jb))
		{
			tempjb = "";
		}
		String kls = paramap.get("kls")+"";
		String p_param = "";
		String jsms = paramap.get("jsms")+"";
		// Only jsms "1" sends the request. For any other value the pipe-delimited p_param is
		// built, and the map has no errcode.
		if("1".equals(jsms))
		{
			try
			{
				String cardid = (String) paramap.get("nhh");
				String grbh0 = paramap.get("grbh")+"";
				String kdsj = paramap.get("kdsj")+"";
				Calendar cal = Calendar.getInstance();//获取当前日期
				String year = cal.get(Calendar.YEAR)+"";
				p_param = JavaToXmlUtil.mzdjXml(paramap.get("username")+"", jb, jbmc, "", "", cardid, grbh0, paramap.get("ddyljgbh")+"", year, kdsj, "", "", "3", "", "");
			
				String licence = (String)paramap.get("license");
				final String unique = Utils.getThirdLogNo();
				final String choscode = paramap.get("choscode")+"";
				System.out.println(p_param);
				String url = paramap.get("address")+"";
				String res=Utils.jswebReq(choscode, licence, unique, p_param);
				System.out.println(res);
				//判断请求是否成功
				if(res.equals("ok"))
				{
					//如果成功 继续进行循环请求获取返回xml
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					final CountDownLatch countDownLatch = new CountDownLatch(1);
					scheduler.scheduleWithFixedDelay(new Runnable() {
						private int num;
						public void run() {
							String rexml = Utils.jswebResult(choscode, licence, unique);
							num++;
							if(num>30)
							{
								maps.put("errcode", "1");
								maps.put("errmsg", "请求超时");
								countDownLatch.countDown();
							}
							else if(rexml!=null&&!"".equals(rexml))
							{
								System.out.println(rexml);
								HashMap<String,Object> nmaps=JsHnJsUtil.mzdj(rexml, paramap);
								maps.put("errcode", nmaps.get("errcode"));
								maps.put("errmsg", nmaps.get("errmsg"));
								maps.put("fphm", nmaps.get("fphm"));
								maps.put("rkry", nmaps.get("rkry"));
								maps.put("yjsMap", nmaps.get("yjsMap"));
								maps.put("zje", nmaps.get("zje"));
								maps.put("ysje", nmaps.get("ysje"));
								maps.put("scsj", nmaps.get("scsj"));
								maps.put("kls", nmaps.get("kls"));
								maps.put("paramap", nmaps.get("paramap"));
								countDownLatch.countDown();
							}
						}
					}, 0L, 1L, TimeUnit.SECONDS);

					countDownLatch.await();
					scheduler.shutdown();
				}
				else
				{
					maps.put("errcode", "1");
					maps.put("errmsg", "发送请求失败");
				}
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			//不使用卡不往后走
			p_param = "[mzgh]|request=TRUE|success=|error=|cardno=" + ylzh + "|ghksmc=" + ks + "|ksbm00=" + ksbm
					+ "|ghfy00=" + ghfy + "|yy_ghlsh0=" + ghlsh;
		}

		return maps;
	}
	 
	/**
	 * Handles the registration reply. djid is stored in paramap even when code is not "1".
	 */
	private static HashMap<String,Object> mzdj(String fstr, HashMap<String, Object> paramap)
	{
		System.out.println("Mzdj");
		
		ReturnMzdj returnMzdj = JavaToXmlUtil.returnMzdjJava(fstr);
		String code = returnMzdj.getCode();
		String msg = returnMzdj.getMsg();
		String djid = returnMzdj.getDjid();//登记号
		
		HashMap<String,Object> maps=new HashMap<String,Object>();
		 
		paramap.put("djid", djid);
		System.out.println("==============门诊登记返回==============");
		//返回正确
		if("1".equals(code))
		{
			String cardno = paramap.get("cardno")+"";
			String jb = paramap.get("jb")+"";
			String jblx = paramap.get("jblx")+"";
			String jsms = paramap.get("jsms")+"";
		//使用卡 处理挂号信息
			maps = mzghSuccess("0", cardno, djid, jb, jblx, paramap);
		}
		//返回错误
		else
		{
			//门诊登记返回错误信息
			maps.put("errcode", "1");
			maps.put("errmsg", "接口错误："+msg+"农合门诊登记请求失败");
		}

		return maps;
	}
}
