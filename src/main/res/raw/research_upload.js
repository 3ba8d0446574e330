/* Bing-Bildersuche: das Bild aus window.__tsdeImg (Base64, Typ window.__tsdeMime) fuer die visuelle
   Suche abgeben. how "ui": ueber das Dateifeld der Kamera-Suche, "form": als Formular an sbiupload.
   {ok, retry, diag, blocked} */
(function (how) {
  var d = document, b64 = window.__tsdeImg || '', mime = window.__tsdeMime || 'image/jpeg';
  if (d.querySelector('#b_captcha, .g-recaptcha')) return JSON.stringify({ blocked: 'captcha', diag: 'CAPTCHA' });
  if (!b64) return JSON.stringify({ ok: false, diag: 'kein Bild' });
  if (how === 'form') {
    var f = d.createElement('form');
    f.method = 'POST';
    f.enctype = 'multipart/form-data';
    f.action = 'https://www.bing.com/images/search?view=detailv2&iss=sbiupload&FORM=SBIHMP';
    var i = d.createElement('input');
    i.type = 'hidden';
    i.name = 'imageBin';
    i.value = b64;
    f.appendChild(i);
    d.body.appendChild(f);
    f.submit();
    return JSON.stringify({ ok: true, diag: 'Formular abgeschickt' });
  }
  var input = d.querySelector('input[type=file][accept*="image"], #sb_fileinput, input[type=file]');
  if (!input) {
    var cam = d.querySelector('#sbi_b, .camera, [aria-label*="Bild"]');
    if (cam) cam.click();
    return JSON.stringify({ ok: false, retry: !!cam, diag: cam ? 'Kamera-Knopf geklickt' : 'kein Dateifeld' });
  }
  try {
    var bin = atob(b64), bytes = new Uint8Array(bin.length);
    for (var k = 0; k < bin.length; k++) bytes[k] = bin.charCodeAt(k);
    var dt = new DataTransfer();
    dt.items.add(new File([bytes], 'bild.' + (mime.split('/')[1] || 'jpg'), { type: mime }));
    input.files = dt.files;
    input.dispatchEvent(new Event('change', { bubbles: true }));
    return JSON.stringify({ ok: true, diag: 'Datei gesetzt (' + bytes.length + ' B)' });
  } catch (e) {
    return JSON.stringify({ ok: false, diag: 'Dateifeld: ' + e });
  }
})
