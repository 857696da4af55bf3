package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.dal.DxRow;
import com.wat.core.util.MathUtil;
import com.wat.delphi.util.SequenceUtil;
import java.util.ArrayList;
import java.util.HashMap;

public class JsCunJsUtil {

   // Spreads the prescribed quantity over the stock batches (ordered by batch number),
   // splitting the prescription line per batch; returns false when stock is insufficient.
   private static boolean processYpkc(DxNormalDataManager ypckdao, String ypbm, DxNormalDataManager newchufangmxdao, DxNormalDataManager mzfayaoxinxidao, DxNormalDataManager yplxmxbDao, DxNormalDataManager newsavechufangdao, int rownum, HashMap<String, Object> paramap) {
      boolean flag = true;
      // No wildcard is added, so this matches codes equal to ypbm unless ypbm itself holds % or _.
      String filter = " 药品编号 like '" + ypbm + "'";
      ypckdao.setFilter(filter);
      ypckdao.filter();
      // Sorting by batch serial makes the lowest serial get drawn first.
      ypckdao.setSort("库存流水");
      ypckdao.sort();
      String sl = newchufangmxdao.getColumnValueAsString(rownum, "数量");
      DxRow row = newchufangmxdao.getRow(rownum);
      // index tracks the prescription row last written: rownum for the first batch, then each
      // appended copy.
      int index = rownum;
      boolean isfirst = false;

      String sy;
      for(int i = 0; i < ypckdao.getRowCount(); ++i) {
         String kcsl = ypckdao.getColumnValueAsString(i, "库存数量");
         String kccb = ypckdao.getColumnValueAsString(i, "库存成本");
         String kcls = ypckdao.getColumnValueAsString(i, "库存流水");
         // Both values go through parseDouble, so an empty or non-numeric quantity throws
         // NumberFormatException.
         if (Double.parseDouble(sl) <= Double.parseDouble(kcsl)) {
            sy = MathUtil.subtract(kcsl, sl);
            // The first batch used overwrites the original line; each later batch gets a new line
            // copied from row.
            if (!isfirst) {
               newchufangmxdao.setColumnValue(index, "药品辅助编码", kcls);
               newchufangmxdao.setColumnValue(index, "数量", sl);
               newchufangmxdao.setColumnValue(index, "金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString(index, "价格")));
               isfirst = true;
            } else {
               newchufangmxdao.absolute(newchufangmxdao.insert(newchufangmxdao.getRowCount()));
               newchufangmxdao.copyRow(row);
               newchufangmxdao.setColumnValue("药品辅助编码", kcls);
               newchufangmxdao.setColumnValue("数量", sl);
               newchufangmxdao.setColumnValue("金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString("价格")));
               index = newchufangmxdao.getCurrentIndex();
            }

            mzfayaoxinxidao.absolute(mzfayaoxinxidao.insert(mzfayaoxinxidao.getRowCount()));
            mzfayaoxinxidao.setColumnValue("自动编码", SequenceUtil.getNextId("发药信息表"));
            mzfayaoxinxidao.setColumnValue("业务类别", "门诊");
            // Dispense and ledger fields are read from rownum, not index, so every split row
            // carries the original line's code, name and price.
            mzfayaoxinxidao.setColumnValue("处方号", newchufangmxdao.getColumnValueAsString(rownum, "处方号"));
            mzfayaoxinxidao.setColumnValue("药品编码", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
            mzfayaoxinxidao.setColumnValue("药品名称", newchufangmxdao.getColumnValueAsString(rownum, "名称"));
            mzfayaoxinxidao.setColumnValue("药品规格", newchufangmxdao.getColumnValueAsString(rownum, "规格"));
            mzfayaoxinxidao.setColumnValue("药品单位", newchufangmxdao.getColumnValueAsString(rownum, "单位"));
            mzfayaoxinxidao.setColumnValue("发药数量", sl);
            mzfayaoxinxidao.setColumnValue("零售价", newchufangmxdao.getColumnValueAsString(rownum, "价格"));
            mzfayaoxinxidao.setColumnValue("金额", MathUtil.multiply(sl, newchufangmxdao.getColumnValueAsString(rownum, "价格")));
            mzfayaoxinxidao.setColumnValue("操作员", paramap.get("useraccount") + "");
            mzfayaoxinxidao.setColumnValue("操作时间", System.currentTimeMillis());
            mzfayaoxinxidao.setColumnValue("cHosCode", paramap.get("choscode") + "");
            mzfayaoxinxidao.setColumnValue("库存流水", kcls);
            yplxmxbDao.absolute(yplxmxbDao.insert(yplxmxbDao.getRowCount()));
            yplxmxbDao.setColumnValue("药品编号", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
            yplxmxbDao.setColumnValue("库存流水", kcls);
            yplxmxbDao.setColumnValue("choscode", paramap.get("choscode") + "");
            yplxmxbDao.setColumnValue("用途", "门诊发药");
            // The ledger stores the outflow as a negative quantity string.
            yplxmxbDao.setColumnValue("用途数量", "-" + sl);
            yplxmxbDao.setColumnValue("用途时间", System.currentTimeMillis());
            yplxmxbDao.setColumnValue("操作人", paramap.get("useraccount") + "");
            yplxmxbDao.setColumnValue("使用人姓名", newsavechufangdao.getColumnValue("病人姓名"));
            // Zeroing sl makes the check after the loop return true.
            sl = "0";
            ypckdao.setColumnValue(i, "库存数量", sy);
            // The batch total is recomputed as unit cost × remaining stock, e.g. cost 2.5 with 6
            // left gives 15.
            ypckdao.setColumnValue(i, "库存总额", MathUtil.multiply(kccb, sy));
            break;
         }

         // The whole batch is consumed. For example, with sl=10 and batches of 4 and 8, this line
         // leaves 6; the next batch then takes 6 and keeps 2.
         sl = MathUtil.subtract(sl, kcsl);
         if (!isfirst) {
            newchufangmxdao.setColumnValue(index, "药品辅助编码", kcls);
            newchufangmxdao.setColumnValue(index, "数量", kcsl);
            newchufangmxdao.setColumnValue(index, "金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString(index, "价格")));
            isfirst = true;
         } else {
            newchufangmxdao.absolute(newchufangmxdao.insert(newchufangmxdao.getRowCount()));
            newchufangmxdao.copyRow(row);
            newchufangmxdao.setColumnValue("药品辅助编码", kcls);
            newchufangmxdao.setColumnValue("数量", kcsl);
            newchufangmxdao.setColumnValue("金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString("价格")));
            index = newchufangmxdao.getCurrentIndex();
         }

         mzfayaoxinxidao.absolute(mzfayaoxinxidao.insert(mzfayaoxinxidao.getRowCount()));
         mzfayaoxinxidao.setColumnValue("自动编码", SequenceUtil.getNextId("发药信息表"));
         mzfayaoxinxidao.setColumnValue("业务类别", "门诊");
         mzfayaoxinxidao.setColumnValue("处方号", newchufangmxdao.getColumnValueAsString(rownum, "处方号"));
         mzfayaoxinxidao.setColumnValue("药品编码", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
         mzfayaoxinxidao.setColumnValue("药品名称", newchufangmxdao.getColumnValueAsString(rownum, "名称"));
         mzfayaoxinxidao.setColumnValue("药品规格", newchufangmxdao.getColumnValueAsString(rownum, "规格"));
         mzfayaoxinxidao.setColumnValue("药品单位", newchufangmxdao.getColumnValueAsString(rownum, "单位"));
         mzfayaoxinxidao.setColumnValue("发药数量", kcsl);
         mzfayaoxinxidao.setColumnValue("零售价", newchufangmxdao.getColumnValueAsString(rownum, "价格"));
         mzfayaoxinxidao.setColumnValue("金额", MathUtil.multiply(kcsl, newchufangmxdao.getColumnValueAsString(rownum, "价格")));
         mzfayaoxinxidao.setColumnValue("操作员", paramap.get("useraccount") + "");
         mzfayaoxinxidao.setColumnValue("操作时间", System.currentTimeMillis());
         mzfayaoxinxidao.setColumnValue("cHosCode", paramap.get("choscode") + "");
         mzfayaoxinxidao.setColumnValue("库存流水", kcls);
         yplxmxbDao.absolute(yplxmxbDao.insert(yplxmxbDao.getRowCount()));
         yplxmxbDao.setColumnValue("药品编号", newchufangmxdao.getColumnValueAsString(rownum, "编码"));
         yplxmxbDao.setColumnValue("库存流水", kcls);
         yplxmxbDao.setColumnValue("choscode", paramap.get("choscode") + "");
         yplxmxbDao.setColumnValue("用途", "门诊发药");
         yplxmxbDao.setColumnValue("用途数量", "-" + kcsl);
         yplxmxbDao.setColumnValue("用途时间", System.currentTimeMillis());
         yplxmxbDao.setColumnValue("操作人", paramap.get("useraccount"));
         yplxmxbDao.setColumnValue("使用人姓名", newsavechufangdao.getColumnValue("病人姓名"));
         ypckdao.setColumnValue(i, "库存数量", "0");
         ypckdao.setColumnValue(i, "库存总额", "0");
         // Without this break, a batch that exactly covered the remainder would be followed by a
         // pass with sl=0, which satisfies the test above and would add a zero-quantity line.
         if (Double.parseDouble(sl) == 0.0D) {
            break;
         }
      }

      // Stock left over means the batches ran out. Rows already added and stock already changed
      // are not undone here.
      if (Double.parseDouble(sl) > 0.0D) {
         flag = false;
      }

      return flag;
   }

   /**
    * Every early return sets errcode "1" with a message; only the final path sets errcode "0".
    */
   private HashMap<String, Object> buttonzfAction(HashMap<String, Object> paramap) {
      HashMap<String, Object> maps = new HashMap<>();
      ArrayList<String> cfhlist = (ArrayList)paramap.get("cfhlist");
      String cfh = "";
      DxNormalDataManager dbgrid1 = (DxNormalDataManager)paramap.get("dbgrid1");
      DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");
      String icfh = "";

      for(int i = 0; i < dbgrid1.getRowCount(); ++i) {
         icfh = dbgrid1.getColumnValueAsString(i, "处方号");
         // Any selected prescription that already has a 上报流水 value rejects the whole request.
         if (cfhlist.contains(icfh)) {
            cfh = cfh + "'" + dbgrid1.getColumnValueAsString(i, "处方号") + "',";
            String sbls = dbgrid1.getColumnValueAsString(i, "上报流水");
            if (sbls.length() > 0) {
               maps.put("errcode", "1");
               maps.put("errmsg", "已经结算的数据不允许再次结算！请检查。");
               return maps;
            }
         }
      }

      if (dbgrid2.getRowCount() <= 0) {
         maps.put("errcode", "1");
         maps.put("errmsg", "请选择要结算的数据！");
         return maps;
      } else {
         // An empty sum is read as 0, and an unparsable sum falls into the catch below, so both
         // cases are rejected like a zero amount.
         String je = dbgrid2.getSumColumnValue("je");
         if (je.length() == 0) {
            je = "0";
         }

         try {
            if (Double.parseDouble(je) <= 0.0D) {
               maps.put("errcode", "1");
               maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
               return maps;
            }
         } catch (Exception e) {
            maps.put("errcode", "1");
            maps.put("errmsg", "当前处方明细金额为0，不允许结报。");
            return maps;
         }

         // Only errcode "0" from getNewje lets processing continue, and its message is passed
         // through unchanged.
         HashMap<String, Object> kcpdmap = getNewje(paramap);
         String errcode = (String)kcpdmap.get("errcode");
         String errmsg = (String)kcpdmap.get("errmsg");
         if (!"0".equals(errcode)) {
            maps.put("errcode", "1");
            maps.put("errmsg", errmsg);
            return maps;
         } else {
            DxNormalDataManager dao = null;

            for(int j = 0; j < dbgrid1.getRowCount(); ++j) {
               // Only rows whose chk calc field is "1" are checked for a printed invoice.
               if ("1".equals(dbgrid1.getCalcFieldValue(j, "chk"))) {
                  dao = new DxNormalDataManager("select 1 from  门诊处方表 where 是否打印='1' and choscode=? and 门诊号=? and 处方号 = ? ");
                  // 12 is java.sql.Types.VARCHAR, one for each of the three placeholders in order.
                  dao.declareParameter(12);
                  dao.declareParameter(12);
                  dao.declareParameter(12);
                  dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("mzh") + "", dbgrid1.getColumnValueAsString(j, "处方号")});
                  if (dao.getRowCount() > 0) {
                     maps.put("errcode", "1");
                     maps.put("errmsg", "当前处方已经打印过发票，必须先作废。");
                     return maps;
                  }
               }
            }

            dao = DaoCreator.getNormalDao("kkfplistdao");
            dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("useraccount")});
            System.out.println("发票号码数量" + dao.getRowCount());
            String fphm = "";
            String fpls = "";
            // Without any invoice row for this operator and hospital, nothing is prepared.
            if (dao.getRowCount() <= 0) {
               maps.put("errcode", "1");
               maps.put("errmsg", "当前操作员无购进发票,请先去申领发票!");
               return maps;
            } else {
               paramap.put("returnFybxYjs", null);
               paramap.put("djlsh", "自费");
               // Only the first row of the invoice list supplies the invoice number and its RKEY.
               dao.first();
               fphm = dao.getColumnValueAsString("发票号码");
               fpls = dao.getColumnValueAsString("RKEY");
               // This total sums 金额, while the check above summed je.
               String zje = dbgrid2.getSumColumnValue("金额");
               paramap.put("jiangsuzje", zje);
               // getMxhb writes its rows into paramap under "dycfmx"; its return value is not used
               // here.
               getMxhb(paramap);
               paramap.put("fphm", fphm);
               paramap.put("rkry", fpls);
               paramap.put("ysje", zje);
               paramap.put("zje", zje);
               paramap.put("kls", "0");
               HashMap<String, Object> yjsrespmap = new HashMap<>();
               yjsrespmap.put("fphm", fphm);
               yjsrespmap.put("rkry", fpls);
               yjsrespmap.put("ysje", zje);
               yjsrespmap.put("zje", paramap.get("jiangsuzje"));
               yjsrespmap.put("kls", paramap.get("kls"));
               yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
               yjsrespmap.put("returnFybxYjs", null);
               yjsrespmap.put("djlsh", "自费");
               yjsrespmap.put("jiangsuzje", zje);
               yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
               maps.put("paramap", yjsrespmap);
               maps.put("errcode", "0");
               maps.put("errmsg", "成功");
               maps.put("paramap", paramap);
               return maps;
            }
         }
      }
   }

   /**
    * Builds one 25-slot array per detail row in dbgrid2. Slots 15–24 are never set and stay null.
    */
   private static ArrayList<String[]> getMxhb(HashMap<String, Object> paramap) {
      ArrayList<String[]> lstmp = new ArrayList<>();
      DxNormalDataManager cunypzddic = (DxNormalDataManager)paramap.get("cunypzddic");
      DxNormalDataManager cunxmzddic = (DxNormalDataManager)paramap.get("cunxmzddic");
      DxNormalDataManager dbgrid2 = (DxNormalDataManager)paramap.get("dbgrid2");

      for(int i = 0; i < dbgrid2.getRowCount(); ++i) {
         String cflx = dbgrid2.getCalcFieldValue(i, "cflx") + "";
         String[] lsupdstr = new String[25];
         String ypbm = dbgrid2.getColumnValueAsString(i, "编码");
         lsupdstr[0] = ypbm;
         lsupdstr[1] = dbgrid2.getColumnValueAsString(i, "名称");
         lsupdstr[2] = dbgrid2.getColumnValueAsString(i, "数量");
         lsupdstr[3] = dbgrid2.getColumnValueAsString(i, "金额");
         lsupdstr[4] = dbgrid2.getColumnValueAsString(i, "费用类别");
         lsupdstr[6] = dbgrid2.getColumnValueAsString(i, "价格");
         lsupdstr[7] = cflx;
         lsupdstr[13] = dbgrid2.getColumnValueAsString(i, "处方号");
         String ts = dbgrid2.getColumnValueAsString(i, "ts");
         // A missing ts is treated as 1.
         if (ts == null || "".equals(ts)) {
            ts = "1";
         }

         lsupdstr[14] = ts;
         // cflx "2" rows are looked up in the item dictionary with slot 5 fixed to "0"; all other
         // rows use the drug dictionary.
         if ("2".equals(cflx)) {
            lsupdstr[5] = "0";
            String nhbm = cunxmzddic.getDicValueAsString(ypbm, "农合编码");
            // A missing cooperative code falls back to the placeholder "wdz999999" so slot 8 is
            // never empty.
            if (nhbm == null || "".equals(nhbm)) {
               nhbm = "wdz999999";
            }

            lsupdstr[8] = nhbm;
            lsupdstr[9] = "";
            lsupdstr[10] = cunxmzddic.getDicValueAsString(ypbm, "项目单位");
            lsupdstr[11] = "";
            lsupdstr[12] = cunxmzddic.getDicValueAsString(ypbm, "MZZFBL");
         } else {
            lsupdstr[5] = cunypzddic.getDicValueAsString(ypbm, "是否为国家基本药物");
            String nhbm = cunypzddic.getDicValueAsString(ypbm, "农合编号");
            if (nhbm == null || "".equals(nhbm)) {
               nhbm = "wdz999999";
            }

            lsupdstr[8] = nhbm;
            lsupdstr[9] = cunypzddic.getDicValueAsString(ypbm, "规格包装");
            lsupdstr[10] = cunypzddic.getDicValueAsString(ypbm, "最小计价单位");
            lsupdstr[11] = cunypzddic.getDicValueAsString(ypbm, "剂型");
            lsupdstr[12] = cunypzddic.getDicValueAsString(ypbm, "自付比例");
         }

         lstmp.add(lsupdstr);
      }

      paramap.put("dycfmx", lstmp);
      return lstmp;
   }
}
